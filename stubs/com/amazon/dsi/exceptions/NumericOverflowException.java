// Stand-in for the host framework's NumericOverflowException: an ErrorException keyed by its class name.
package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;

/**
 * Data-engine error; its message key is "NumericOverflowException".
 */
public class NumericOverflowException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public NumericOverflowException(String message)
    {
        super("NumericOverflowException", message);
    }
}
