// Stand-in for the host framework's property value: a type id with a boxed value.
package com.amazon.dsi.core.utilities;

/**
 * A typed property value.
 */
public class Variant
{
    public static final int TYPE_WSTRING = 0;
    public static final int TYPE_UINT16 = 2;
    public static final int TYPE_INT32 = 4;

    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public int getType()
    {
        return m_type;
    }

    public Object getObject()
    {
        return m_value;
    }

    /**
     * @return a number's int value or a character's code; other values are parsed from their text.
     */
    public int getInt()
    {
        if (m_value instanceof Number)
        {
            return ((Number) m_value).intValue();
        }
        if (m_value instanceof Character)
        {
            return (Character) m_value;
        }
        return Integer.parseInt(getString().trim());
    }

    public String getString()
    {
        return String.valueOf(m_value);
    }
}
