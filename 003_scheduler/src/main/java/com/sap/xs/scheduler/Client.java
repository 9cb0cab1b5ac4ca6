package com.sap.xs.scheduler;

import com.sap.xs.scheduler.client.SchedulerManager;

/**
 * Interface which acts as gateway to get an instance of {@link SchedulerManager}
 *
 */
public interface Client {
    /**
     * API Endpoint for Job scheduler
     */
    public String getApiEndPoint();

    public void setApiEndPoint (String apiEndPoint);

    public String getUserName();

    public void setUserName(String uname);

    /**
     * Write-only: the interface has no getter for the password.
     */
    public void setPassword(String password);

    public String getAccessToken();

    public void setAccessToken(String token);

    /**
     * Scheduler instance id and access token are held alongside the basic credentials.
     */
    public String getSchedulerInstanceId();

    public void setSchedulerInstanceId(String schedulerId);

    /**
     * @return Object of type {@link SchedulerManager} to perform scheduler operations
     */
    public SchedulerManager getSchedulerManager();
}
