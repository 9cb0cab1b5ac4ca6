/*
 * Base Gson adapter converting between a JSON error object and SchedulerException or a subclass.
 * The generic read fills a caller-supplied exception, so subclasses reuse the parsing and only
 * pick the instance type. Write emits the message always, and code, type and detailed error only
 * when set.
 */
package com.sap.xs.scheduler.client.impl;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sap.xs.scheduler.client.exception.SchedulerException;

import java.io.IOException;

/**parent class for all the adapters**/
class SchedulerExceptionAdapter extends TypeAdapter<SchedulerException>
{
    /**
     * Field names are matched case-insensitively, so "detailedError" and "DETAILEDERROR" both set
     * the detailed error. Unknown fields are skipped, and a missing field leaves the target's
     * existing value.
     */
    public <T extends SchedulerException> T read(JsonReader reader, T target) throws IOException
    {
        // Parsing JSON
        reader.beginObject();

        String fieldname = null;
        while (reader.hasNext())
        {
            fieldname = reader.nextName().toLowerCase();

            if (fieldname.equals("message"))
            {
                String value = reader.nextString();
                target.setMessage(value);
            }

            else if (fieldname.equals("type"))
            {
                String value = reader.nextString();
                target.setType(value);
            }

            else if (fieldname.equals("code"))
            {
                // The code must be a JSON number, or numeric string, that fits an int; otherwise
                // nextInt throws.
                int value = reader.nextInt();
                target.setCode(value);
            }

            else if (fieldname.equals("detailederror"))
            {
                String value = reader.nextString();
                target.setDetailedError(value);
            }
            else
            {
                // Other fields are skipped.
                reader.skipValue();
            }
        }
        reader.endObject();

        return target;
    }

    @Override
    public SchedulerException read(JsonReader reader) throws IOException
    {
        return read(reader, new SchedulerException(""));
    }

    @Override
    /**serializing exceptions**/
    public void write(JsonWriter writer, SchedulerException exception) throws IOException
    {
        writer.beginObject();
        writer.name("message");
        // The message must be non-null here, since trim is called on it.
        writer.value(exception.getMessage().trim());

        // A code of 0 counts as unset and is left out of the output.
        if (exception.getCode() != 0)
        {
          writer.name("code");
          writer.value(exception.getCode());
        }

        if (exception.getType() != null)
        {
          writer.name("type");
          writer.value(exception.getType().trim());
        }

        if (exception.getDetailedError() != null)
        {
          writer.name("detailedError");
          writer.value(exception.getDetailedError().trim());
        }

        writer.endObject();

        // Closing here means one writer can serialize only a single exception.
        writer.close();
    }
}
