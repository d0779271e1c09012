// Stand-in for the host framework's parameter metadata: number, direction and type of one parameter.
package com.amazon.dsi.dataengine.utilities;

/**
 * Describes one statement parameter.
 */
public class ParameterMetadata
{
    private final int m_parameterNumber;
    private final ParameterType m_parameterType;
    private final TypeMetadata m_typeMetadata;

    public ParameterMetadata(int parameterNumber, ParameterType type, TypeMetadata typeMetadata)
    {
        m_parameterNumber = parameterNumber;
        m_parameterType = type;
        m_typeMetadata = typeMetadata;
    }

    public int getParameterNumber()
    {
        return m_parameterNumber;
    }

    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }
}
