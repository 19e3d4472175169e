/*
 * Checked exception that APIBuilder's method delegate answers with HTTP status 403.
 */
package com.obmevan.agents.hardware.api.exceptions;

public class ForbiddenException extends Exception
{
    public ForbiddenException()
    {
    }

    public ForbiddenException(String message)
    {
        super(message);
    }
}
