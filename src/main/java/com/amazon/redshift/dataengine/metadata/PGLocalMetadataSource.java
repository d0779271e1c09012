package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A metadata source over rows built in memory: each row holds one value per named column, stored with
 * the column's java.sql.Types type (SMALLINT, INTEGER, BOOLEAN or VARCHAR), as PGResultSet stores them.
 */
abstract class PGLocalMetadataSource implements IMetadataSource
{
    /** The rows, filled by the subclass constructor. */
    protected final List<Object[]> m_rows = new ArrayList<Object[]>();

    private final List<String> m_names;
    private final int[] m_types;
    private int m_current = -1;

    /**
     * @param names The column labels, each a MetadataSourceColumnTag name.
     * @param types The java.sql.Types type of each column.
     */
    PGLocalMetadataSource(String[] names, int[] types)
    {
        m_names = Arrays.asList(names);
        m_types = types;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        m_current = Math.min(m_current + 1, m_rows.size());
        return m_current < m_rows.size();
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        int column = m_names.indexOf(tag.name());
        boolean onRow = 0 <= m_current && m_current < m_rows.size();
        Object value = (0 > column || !onRow) ? null : m_rows.get(m_current)[column];
        int type = (0 > column) ? Types.VARCHAR : m_types[column];
        if (null == value)
        {
            data.setNull(type);
        }
        else if (Types.SMALLINT == type)
        {
            data.setSmallInt(((Number) value).intValue());
        }
        else if (Types.INTEGER == type)
        {
            data.setInteger(((Number) value).longValue());
        }
        else if (Types.BOOLEAN == type)
        {
            data.setBoolean((Boolean) value);
        }
        else
        {
            data.setVarChar(value.toString());
        }
        return false;
    }

    @Override
    public void close()
    {
        m_rows.clear();
    }

    /**
     * @return The value of a column of the result's current row as text ("true"/"false" for a boolean);
     *         null for SQL NULL.
     */
    static String readText(IResultSet result, int column) throws ErrorException
    {
        DataWrapper data = new DataWrapper();
        result.getData(column, 0, Long.MAX_VALUE, data);
        return data.isNull() ? null : data.getObject().toString();
    }
}
