// Stand-in for the host framework's data engine base: prepares queries and serves catalog requests as result sets.
package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.OrderType;
import com.amazon.dsi.exceptions.ParsingException;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data engine of one statement.
 */
public abstract class DSIDataEngine
{
    private final IStatement m_statement;

    public DSIDataEngine(IStatement statement)
    {
        m_statement = statement;
    }

    public abstract IQueryExecutor prepare(String sql) throws ParsingException, ErrorException;

    public abstract IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException;

    /** Asks that later executors run their queries directly instead of preparing them. */
    public abstract void setDirectExecute();

    /**
     * @param restrictions the request's non-null arguments keyed by argument tag.
     */
    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID id,
        Map<MetadataSourceColumnTag, String> restrictions, String cacheStmtID, String maxRowsToRetrieve,
        boolean isForwardOnly) throws ErrorException;

    /** @return the statement's log. */
    public ILogger getLog()
    {
        return (null == m_statement) ? null : m_statement.getLog();
    }

    /**
     * Builds the result of a catalog request: args.get(i) restricts id.getArgumentTags()[i]; result
     * column i is id.getColumnTags()[i]. The order type and max rows are not applied.
     */
    public IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> args, String cacheStmtID,
        String maxRowsToRetrieve, boolean isForwardOnly, OrderType orderType) throws ErrorException
    {
        MetadataSourceColumnTag[] argTags = id.getArgumentTags();
        Map<MetadataSourceColumnTag, String> restrictions = new HashMap<MetadataSourceColumnTag, String>();
        for (int i = 0; null != args && i < args.size() && i < argTags.length; ++i)
        {
            if (null != args.get(i))
            {
                restrictions.put(argTags[i], args.get(i));
            }
        }
        IMetadataSource source = makeNewMetadataSource(id, restrictions, cacheStmtID, maxRowsToRetrieve,
            isForwardOnly);
        return new MetadataResult(source, id.getColumnTags());
    }

    /**
     * A result set over a metadata source, reading column i through the i-th column tag.
     */
    private static final class MetadataResult implements IResultSet
    {
        private final IMetadataSource m_source;
        private final MetadataSourceColumnTag[] m_columns;

        /** True when hasMoreRows already moved the source to the next row. */
        private boolean m_movedAhead;

        /** Whether that look-ahead reached a row. */
        private boolean m_aheadHasRow;

        MetadataResult(IMetadataSource source, MetadataSourceColumnTag[] columns)
        {
            m_source = source;
            m_columns = columns;
        }

        @Override
        public boolean hasMoreRows() throws ErrorException
        {
            if (!m_movedAhead)
            {
                m_aheadHasRow = m_source.moveToNextRow();
                m_movedAhead = true;
            }
            return m_aheadHasRow;
        }

        @Override
        public boolean moveToNextRow() throws ErrorException
        {
            if (m_movedAhead)
            {
                m_movedAhead = false;
                return m_aheadHasRow;
            }
            return m_source.moveToNextRow();
        }

        @Override
        public boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException
        {
            return m_source.getMetadata(m_columns[column], offset, maxSize, data);
        }

        @Override
        public void close()
        {
            m_source.close();
        }
    }
}
