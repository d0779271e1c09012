// Stand-in for the host framework's type metadata: holds a java.sql.Types code.
package com.amazon.dsi.dataengine.utilities;

/**
 * The SQL type of a parameter or column.
 */
public class TypeMetadata
{
    private final short m_type;

    public TypeMetadata(short type)
    {
        m_type = type;
    }

    /** @return the java.sql.Types value. */
    public short getType()
    {
        return m_type;
    }
}
