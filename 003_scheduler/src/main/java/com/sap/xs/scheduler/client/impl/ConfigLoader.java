/*
 * Reads config.json from the classpath with Gson into a Routes object. Malformed JSON is logged
 * and yields null, as does a class with no class loader. The input stream is closed in a finally
 * block whatever the parse outcome.
 */
package com.sap.xs.scheduler.client.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigLoader 
{
    private static final Logger slf4jLogger = LoggerFactory.getLogger(ConfigLoader.class);

    /**
     * Reads the route configuration from config.json on the classpath
     */
    public static Routes readConfig()
    {
        ClassLoader classLoader = ConfigLoader.class.getClassLoader();
        Routes schedulerRoutes = null;

        // getClassLoader may return null for bootstrap-loaded classes; then no read is tried and
        // null is returned.
        if(classLoader != null)
        {
            InputStream is = classLoader.getResourceAsStream("config.json");
            Reader reader = new InputStreamReader(is);
            Gson gson = new GsonBuilder().create();

            try
            {
                // Gson maps JSON fields onto Routes by name; fields absent from the file stay at
                // their defaults.
                schedulerRoutes = gson.fromJson(reader, Routes.class);
            }
            catch(JsonSyntaxException syntaxException)
            {
                slf4jLogger.error("Malformed JSON in configuration file");
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch(IOException ioexception)
                {
                    // A failure on close is only logged, so an already parsed result is still
                    // returned.
                    slf4jLogger.error("Error while reading configuration file");
                }
            }
        }
        return schedulerRoutes;
    }
}
