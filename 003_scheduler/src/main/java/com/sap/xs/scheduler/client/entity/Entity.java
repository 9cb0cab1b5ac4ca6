package com.sap.xs.scheduler.client.entity;

/**
 * Common interface for job and schedule entities
 *
 */
public interface Entity {
    /**
     * The only member that job and schedule entities share.
     */
    public String getId();

}
