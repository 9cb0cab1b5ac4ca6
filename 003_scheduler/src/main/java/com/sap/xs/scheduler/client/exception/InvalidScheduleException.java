/*
 * SchedulerException subclass for invalid-schedule errors, adding no state of its own.
 */
package com.sap.xs.scheduler.client.exception;

public class InvalidScheduleException extends SchedulerException
{
    private static final long serialVersionUID = -40743639673486217L;

    public InvalidScheduleException(String message)
    {
        super(message);
    }

}
