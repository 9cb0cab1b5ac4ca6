/*
 * SchedulerException subclass for method-not-allowed errors; only the message is passed to the
 * parent.
 */
package com.sap.xs.scheduler.client.exception;

public class MethodNotAllowedException extends SchedulerException
{
    private static final long serialVersionUID = -6113228183967655909L;

    public MethodNotAllowedException(String message)
    {
        super(message);
    }

}
