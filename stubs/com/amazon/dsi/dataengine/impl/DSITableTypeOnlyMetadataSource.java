// Stand-in for the host framework's table type source: one row per given table type, under TABLE_TYPE.
package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.support.ILogger;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists table types; every tag other than TABLE_TYPE reads as NULL.
 */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource
{
    private final List<String> m_types;

    /** The current row; -1 before the first. */
    private int m_row = -1;

    public DSITableTypeOnlyMetadataSource(ILogger log, List<String> types)
    {
        m_types = new ArrayList<String>(types);
    }

    @Override
    public boolean moveToNextRow()
    {
        if (m_row < m_types.size())
        {
            ++m_row;
        }
        return m_row < m_types.size();
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
    {
        if (MetadataSourceColumnTag.TABLE_TYPE == tag && 0 <= m_row && m_row < m_types.size())
        {
            data.setVarChar(m_types.get(m_row));
        }
        else
        {
            data.setNull(Types.VARCHAR);
        }
        return false;
    }

    @Override
    public void close()
    {
    }
}
