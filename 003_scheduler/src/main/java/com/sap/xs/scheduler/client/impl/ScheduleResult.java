package com.sap.xs.scheduler.client.impl;

import com.sap.xs.scheduler.client.entity.Schedule;

import java.util.List;

/**
 * A list of Schedule entities as the service returns it.
 */
class ScheduleResult
{
    private List<Schedule> results;

    public List<Schedule> getResults()
    {
        return results;
    }
}
