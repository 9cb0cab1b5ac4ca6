/*
 * SchedulerException subclass for unauthorized errors, carrying only the message it is given.
 */
package com.sap.xs.scheduler.client.exception;

public class UnauthorizedException extends SchedulerException
{
    private static final long serialVersionUID = 5515203480097217310L;

    public UnauthorizedException(String message)
    {
        super(message);
    }

}
