// Stand-in for the host framework's IncorrectTypeException: an ErrorException keyed by its class name.
package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;

/**
 * Data-engine error; its message key is "IncorrectTypeException".
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public IncorrectTypeException(String message)
    {
        super("IncorrectTypeException", message);
    }
}
