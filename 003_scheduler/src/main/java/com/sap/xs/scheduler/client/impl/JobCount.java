package com.sap.xs.scheduler.client.impl;

/**
 * The number of active and of inactive jobs.
 */
class JobCount
{
    private Integer active;
    private Integer inactive;

    public Integer getActive()
    {
        return active;
    }

    public Integer getInactive()
    {
        return inactive;
    }
}
