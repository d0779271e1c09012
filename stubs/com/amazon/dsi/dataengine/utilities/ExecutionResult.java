// Stand-in for the host framework's execution result: one result set, row count or error result.
package com.amazon.dsi.dataengine.utilities;

import com.amazon.dsi.dataengine.interfaces.IResultSet;

/**
 * One result of an execution.
 */
public class ExecutionResult
{
    private final Object m_result;
    private final boolean m_isResultSet;

    public ExecutionResult(Object result)
    {
        this(result, result instanceof IResultSet);
    }

    public ExecutionResult(Object result, boolean isResultSet)
    {
        m_result = result;
        m_isResultSet = isResultSet;
    }

    public Object getResult()
    {
        return m_result;
    }

    /** @return true when the result is (or stands in for) a result set rather than a row count. */
    public boolean isResultSet()
    {
        return m_isResultSet;
    }
}
