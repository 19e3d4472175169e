package com.obmevan.agents.hardware.api.exceptions;

public class NotFoundException extends Exception
{
    public NotFoundException()
    {
        super();
    }

    public NotFoundException(String message)
    {
        super(message);
    }
}
