// Stand-in for the host framework's data cell: a java.sql.Types code with its (possibly null) value.
package com.amazon.dsi.dataengine.utilities;

import com.amazon.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Holds one typed value; a null value is SQL NULL.
 */
public class DataWrapper
{
    private int m_type = Types.NULL;
    private Object m_value;

    public int getType()
    {
        return m_type;
    }

    public Object getObject()
    {
        return m_value;
    }

    public boolean isNull()
    {
        return null == m_value;
    }

    /** Stores SQL NULL of the given java.sql.Types type. */
    public void setNull(int sqlType)
    {
        set(sqlType, null);
    }

    public void setVarChar(String value)
    {
        set(Types.VARCHAR, value);
    }

    public void setChar(String value)
    {
        set(Types.CHAR, value);
    }

    public void setSmallInt(int value)
    {
        set(Types.SMALLINT, value);
    }

    public void setInteger(long value)
    {
        set(Types.INTEGER, value);
    }

    public void setBigInt(long value)
    {
        set(Types.BIGINT, value);
    }

    public void setNumeric(BigDecimal value)
    {
        set(Types.NUMERIC, value);
    }

    public void setReal(float value)
    {
        set(Types.REAL, value);
    }

    public void setDouble(double value)
    {
        set(Types.DOUBLE, value);
    }

    public void setBoolean(boolean value)
    {
        set(Types.BOOLEAN, value);
    }

    public void setDate(Date value)
    {
        set(Types.DATE, value);
    }

    public void setTime(Time value)
    {
        set(Types.TIME, value);
    }

    public void setTimestamp(Timestamp value)
    {
        set(Types.TIMESTAMP, value);
    }

    public void setBinary(byte[] value)
    {
        set(Types.BINARY, value);
    }

    /**
     * @return the character value (CHAR, VARCHAR or LONGVARCHAR), or null when null.
     * @throws IncorrectTypeException when another type is held.
     */
    public Object getVarChar() throws IncorrectTypeException
    {
        if (Types.CHAR != m_type && Types.VARCHAR != m_type && Types.LONGVARCHAR != m_type)
        {
            throw wrongType("VARCHAR");
        }
        return m_value;
    }

    /**
     * @return the INTEGER value, or null when null.
     * @throws IncorrectTypeException when another type is held.
     */
    public Long getInteger() throws IncorrectTypeException
    {
        if (Types.INTEGER != m_type)
        {
            throw wrongType("INTEGER");
        }
        return (Long) m_value;
    }

    private void set(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    private IncorrectTypeException wrongType(String wanted)
    {
        return new IncorrectTypeException("Requested " + wanted + " but the value has java.sql.Types type " + m_type);
    }
}
