/*
 * SchedulerException subclass for invalid-log errors; no fields beyond those it inherits.
 */
package com.sap.xs.scheduler.client.exception;

public class InvalidLogException extends SchedulerException
{
    private static final long serialVersionUID = -40743639673486217L;

    public InvalidLogException(String message)
    {
        super(message);
    }

}
