/*
 * SchedulerException subclass for invalid-operation errors; the constructor just forwards the
 * message text.
 */
package com.sap.xs.scheduler.client.exception;

public class InvalidOperationException extends SchedulerException
{
    private static final long serialVersionUID = 6734031342650981742L;

    public InvalidOperationException(String message)
    {
        super(message);
    }

}
