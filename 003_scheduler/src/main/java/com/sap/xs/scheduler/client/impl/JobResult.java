package com.sap.xs.scheduler.client.impl;

import com.sap.xs.scheduler.client.entity.Job;

import java.util.List;

/**
 * A list of Job entities as the service returns it.
 */
class JobResult
{
    private List<Job> results;

    public List<Job> getResults()
    {
        return results;
    }
}
