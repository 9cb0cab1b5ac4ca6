/*
 * SchedulerException subclass for bad-request errors that adds no state beyond the message.
 */
package com.sap.xs.scheduler.client.exception;

public class BadRequestException extends SchedulerException
{
    private static final long serialVersionUID = -106282058976656189L;

    public BadRequestException(String message)
    {
        super(message);
    }

}
