package com.amazon.jdbc.communications.exceptions;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.support.exceptions.ErrorException;

/**
 * An error met while reading a pipeline's messages, which a reader may also find among them.
 */
public class InboundErrorMessage extends ErrorException implements IInboundMessage
{
    private static final long serialVersionUID = 1L;

    public InboundErrorMessage(String message)
    {
        super(InboundErrorMessage.class.getSimpleName(), message);
    }
}
