// Stand-in for the host framework's fixed row count result: reports a count known up front.
package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.dataengine.interfaces.IRowCountResult;

/**
 * A row count given at construction.
 */
public class DSISimpleRowCountResult implements IRowCountResult
{
    private final long m_rowCount;

    public DSISimpleRowCountResult(long rowCount)
    {
        m_rowCount = rowCount;
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }

    @Override
    public long getRowCount()
    {
        return m_rowCount;
    }

    @Override
    public void close()
    {
    }
}
