package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.dataengine.PGResultSet;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.EnumMap;
import java.util.Map;

/**
 * The rows of a catalog query, whose columns are labelled with the metadata column tag names.
 */
public class PGMetadatSourceFromQuery implements IMetadataSource
{
    private final PGResultSet m_result;

    /** The result column of each tag the query returns. */
    private final Map<MetadataSourceColumnTag, Integer> m_columns =
        new EnumMap<MetadataSourceColumnTag, Integer>(MetadataSourceColumnTag.class);

    /**
     * @param id The metadata kind; its column tags are looked up among the query's column labels.
     * @param context The context the query ran on.
     * @param index The operation of the query in the context.
     * @param log The logger.
     * @throws ErrorException When the query failed.
     */
    public PGMetadatSourceFromQuery(MetadataSourceID id, PGMessagingContext context, int index, ILogger log)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, id, index);
        m_result = new PGResultSet(context, index, log);
        RowDescription description = context.getRowDescription(index);
        RowDescription.FieldDescription[] fields =
            (null == description) ? new RowDescription.FieldDescription[0] : description.getFieldDescriptions();
        for (MetadataSourceColumnTag tag : id.getColumnTags())
        {
            for (int i = 0; i < fields.length; ++i)
            {
                if (tag.name().equals(fields[i].getName()))
                {
                    m_columns.put(tag, i);
                    break;
                }
            }
        }
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        return m_result.moveToNextRow();
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        Integer column = m_columns.get(tag);
        if (null == column)
        {
            data.setNull(Types.VARCHAR);
            return false;
        }
        return m_result.getData(column, offset, maxSize, data);
    }

    @Override
    public void close()
    {
        m_result.close();
    }
}
