// Stand-in for the host framework's ParamAlreadyPushedException: an ErrorException keyed by its class name.
package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;

/**
 * Data-engine error; its message key is "ParamAlreadyPushedException".
 */
public class ParamAlreadyPushedException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ParamAlreadyPushedException(String message)
    {
        super("ParamAlreadyPushedException", message);
    }
}
