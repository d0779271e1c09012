// Stand-in for the host framework's execution results: the ordered results of an execution.
package com.amazon.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The results of one execution, in the order the host reads them.
 */
public class ExecutionResults implements Iterable<ExecutionResult>
{
    /** What the application asked the statement to produce. */
    public enum ExpectedResult
    {
        SingleRowCount, SingleResult
    }

    private final List<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    public ExecutionResults()
    {
    }

    public void addExecutionResult(ExecutionResult result)
    {
        m_results.add(result);
    }

    @Override
    public Iterator<ExecutionResult> iterator()
    {
        return m_results.iterator();
    }
}
