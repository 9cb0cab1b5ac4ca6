package com.sap.xs.scheduler.client.impl;

import com.sap.xs.scheduler.client.entity.SearchSchedule;

import java.util.List;

/**
 * A list of SearchSchedule entities as the service returns it.
 */
class ScheduleSearchResult
{
    private List<SearchSchedule> results;

    public List<SearchSchedule> getResults()
    {
        return results;
    }
}
