/*
 * Gson adapter that reads a JSON error object into a BadRequestException and writes one back,
 * delegating both directions to SchedulerExceptionAdapter.
 */
package com.sap.xs.scheduler.client.impl;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sap.xs.scheduler.client.exception.BadRequestException;

import java.io.IOException;

class BadRequestExceptionAdapter extends SchedulerExceptionAdapter
{
    @Override
    public BadRequestException read(JsonReader reader) throws IOException
    {
        // The empty message is only a placeholder; it is overwritten when the JSON has a message
        // field.
        return super.read(reader, new BadRequestException(""));
    }

    public void write(JsonWriter writer, BadRequestException exception) throws IOException
    {
        super.write(writer, exception);
    }
}
