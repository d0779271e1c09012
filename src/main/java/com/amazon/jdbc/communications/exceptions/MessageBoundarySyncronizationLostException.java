package com.amazon.jdbc.communications.exceptions;

import com.amazon.support.exceptions.ErrorException;

/**
 * The inbound bytes no longer start at a message boundary, so nothing after them can be read.
 */
public class MessageBoundarySyncronizationLostException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public MessageBoundarySyncronizationLostException(String message)
    {
        super(MessageBoundarySyncronizationLostException.class.getSimpleName(), message);
    }
}
