package com.sap.xs.scheduler.client.impl;

import com.sap.xs.scheduler.client.entity.Log;

import java.util.List;

/**
 * A list of Log entities as the service returns it.
 */
class LogResult
{
    private List<Log> results;

    public List<Log> getResults()
    {
        return results;
    }
}
