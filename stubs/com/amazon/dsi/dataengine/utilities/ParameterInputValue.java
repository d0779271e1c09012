// Stand-in for the host framework's bound parameter value: the parameter's metadata and its data.
package com.amazon.dsi.dataengine.utilities;

/**
 * One value bound to a parameter.
 */
public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;
    private final DataWrapper m_data;

    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data)
    {
        m_metadata = metadata;
        m_data = data;
    }

    public ParameterMetadata getMetadata()
    {
        return m_metadata;
    }

    public DataWrapper getData()
    {
        return m_data;
    }
}
