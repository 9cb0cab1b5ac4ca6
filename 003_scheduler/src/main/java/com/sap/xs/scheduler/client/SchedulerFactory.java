package com.sap.xs.scheduler.client;

import com.sap.xs.scheduler.client.impl.ClientImpl;
import com.sap.xs.scheduler.client.impl.SchedulerManagerImpl;

/**
 * Factory class to configure
 *
 * 1. Generate client which contains API end point and user name for the scheduler service
 */
public class SchedulerFactory
{
    /**
     * Links client and manager both ways before returning, so each can reach the other from the
     * first call.
     */
    public static ClientImpl getSchedulerClient(){
        ClientImpl schedulerClient = new ClientImpl();
        SchedulerManagerImpl schedulerManager = new SchedulerManagerImpl();
        schedulerClient.setSchedulerManager(schedulerManager);
        schedulerManager.setSchedulerClient(schedulerClient);
        return schedulerClient;
    }
}
