// Stand-in for the host framework's empty metadata source: a catalog result with no rows.
package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.support.ILogger;

import java.sql.Types;

/**
 * A metadata source without rows.
 */
public class DSIEmptyMetadataSource implements IMetadataSource
{
    public DSIEmptyMetadataSource(ILogger log)
    {
    }

    @Override
    public boolean moveToNextRow()
    {
        return false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
    {
        data.setNull(Types.VARCHAR);
        return false;
    }

    @Override
    public void close()
    {
    }
}
