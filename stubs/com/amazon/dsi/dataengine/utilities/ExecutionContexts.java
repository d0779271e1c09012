// Stand-in for the host framework's execution contexts: the parameter metadata plus one context per execution.
package com.amazon.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All executions requested at once (one for a plain execute, several for a parameter batch).
 */
public class ExecutionContexts
{
    private final List<ParameterMetadata> m_metadata;
    private final List<ExecutionContext> m_contexts = new ArrayList<ExecutionContext>();

    public ExecutionContexts(List<ParameterMetadata> metadata)
    {
        m_metadata = metadata;
    }

    public List<ParameterMetadata> getMetadata()
    {
        return m_metadata;
    }

    public void addContext(ExecutionContext context)
    {
        m_contexts.add(context);
    }

    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }
}
