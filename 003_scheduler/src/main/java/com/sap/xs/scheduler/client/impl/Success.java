package com.sap.xs.scheduler.client.impl;

/**
 * The service's answer to an update or delete.
 */
class Success
{
    private boolean success;

    public boolean isSuccess()
    {
        return success;
    }
}
