/*
 * Checked base type for scheduler errors, whose fields can carry the message, type, code and
 * detailed error of a service error reply. The code keeps its int default of 0 until setCode runs.
 */
package com.sap.xs.scheduler.client.exception;

/**
 * Checked base of every scheduler exception. The fields mirror the service's JSON error body:
 * message, type, code (0 means unset) and detailedError.
 */
public class SchedulerException extends Exception
{
    private static final long serialVersionUID = 3305434522386429613L;

    /**
     * A separate copy of the message, returned by getMessage, so setMessage changes the text
     * callers see while Throwable keeps the text it was built with.
     */
    private String message;
    private String type;
    private int code;
    private String detailedError;

    public SchedulerException(String message)
    {
        super(message);
        this.message = message;
    }

    /**
     * Delegates to the one-argument constructor, so the message is stored in both places before
     * detailedError is set.
     */
    public SchedulerException(String message, String detailedError)
    {
        this(message);
        this.detailedError = detailedError;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getDetailedError()
    {
        return detailedError;
    }

    public void setDetailedError(String detailedError)
    {
        this.detailedError = detailedError;
    }
}
