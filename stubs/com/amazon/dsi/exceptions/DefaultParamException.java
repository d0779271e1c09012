// Stand-in for the host framework's DefaultParamException: an ErrorException keyed by its class name.
package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;

/**
 * Data-engine error; its message key is "DefaultParamException".
 */
public class DefaultParamException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public DefaultParamException(String message)
    {
        super("DefaultParamException", message);
    }
}
