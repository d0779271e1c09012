// Stand-in for the host framework's ParsingException: an ErrorException keyed by its class name.
package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;

/**
 * Data-engine error; its message key is "ParsingException".
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ParsingException(String message)
    {
        super("ParsingException", message);
    }
}
