package com.sap.xs.scheduler.client.impl;

import com.sap.xs.scheduler.client.entity.ActionLog;

import java.util.List;

/**
 * The action logs of a job or schedule as the service returns them.
 */
class ActionLogResult
{
    private List<ActionLog> actionLogs;

    public List<ActionLog> getActionLogs()
    {
        return actionLogs;
    }
}
