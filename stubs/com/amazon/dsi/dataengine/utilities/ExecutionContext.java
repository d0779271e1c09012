// Stand-in for the host framework's execution context: the parameter values of one execution.
package com.amazon.dsi.dataengine.utilities;

import java.util.List;

/**
 * The inputs of one execution, in parameter order.
 */
public class ExecutionContext
{
    private final List<ParameterInputValue> m_inputs;

    public ExecutionContext(List<ParameterInputValue> inputs)
    {
        m_inputs = inputs;
    }

    public List<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }
}
