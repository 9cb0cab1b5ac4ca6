/*
 * SchedulerException subclass for invalid-job errors, carrying only the message given to it.
 */
package com.sap.xs.scheduler.client.exception;

public class InvalidJobException extends SchedulerException
{
    private static final long serialVersionUID = -6408321886601352377L;

    public InvalidJobException(String message)
    {
        super(message);
    }

}
