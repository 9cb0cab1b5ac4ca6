/*
 * SchedulerException subclass for invalid-API errors; its constructor only passes the message up.
 */
package com.sap.xs.scheduler.client.exception;

public class InvalidAPIException extends SchedulerException {
    private static final long serialVersionUID = 4264278529196965269L;

    public InvalidAPIException(String message)
    {
        super(message);
    }

}
