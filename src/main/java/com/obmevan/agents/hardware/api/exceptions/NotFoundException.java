/*
 * Checked exception that APIBuilder's method delegate answers with HTTP status 404.
 */
package com.obmevan.agents.hardware.api.exceptions;

public class NotFoundException extends Exception
{
    public NotFoundException()
    {
    }

    public NotFoundException(String message)
    {
        super(message);
    }
}
