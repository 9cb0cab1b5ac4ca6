package com.sap.xs.scheduler.client.impl;

import com.sap.xs.scheduler.client.entity.Entity;

/**
 * Body of the request that activates or deactivates all schedules of a job.
 */
class ActivationStatus implements Entity
{
    private boolean activationStatus;

    @Override
    public String getId()
    {
        return null;
    }

    public void setActivationStatus(boolean activationStatus)
    {
        this.activationStatus = activationStatus;
    }
}
