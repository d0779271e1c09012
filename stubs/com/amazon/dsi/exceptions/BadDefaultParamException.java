// Stand-in for the host framework's BadDefaultParamException: an ErrorException keyed by its class name.
package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;

/**
 * Data-engine error; its message key is "BadDefaultParamException".
 */
public class BadDefaultParamException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public BadDefaultParamException(String message)
    {
        super("BadDefaultParamException", message);
    }
}
