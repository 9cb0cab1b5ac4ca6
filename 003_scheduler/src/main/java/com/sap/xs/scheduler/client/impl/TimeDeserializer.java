/*
 * Gson deserializer that builds a Time from a JSON value read as a string and stored through
 * setDate, without parsing or validating the text.
 */
package com.sap.xs.scheduler.client.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sap.xs.scheduler.client.entity.Time;

import java.lang.reflect.Type;

/**builds a Time from its JSON string value**/
class TimeDeserializer implements JsonDeserializer<Time>
{
    @Override
    public Time deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context)
            throws JsonParseException {
        Time time = new Time();
        // getAsString throws on JSON objects or arrays, so the value must be a primitive.
        time.setDate(json.getAsString());
        return time;
    }
}
