// Stand-in for the host framework's error result: an execution result slot that holds an error.
package com.amazon.dsi.dataengine.impl;

import com.amazon.support.exceptions.ErrorException;

/**
 * A result that reports an error when the host reaches it.
 */
public class DSIErrorResult
{
    private final ErrorException m_error;

    public DSIErrorResult(ErrorException error)
    {
        m_error = error;
    }

    public ErrorException getError()
    {
        return m_error;
    }
}
