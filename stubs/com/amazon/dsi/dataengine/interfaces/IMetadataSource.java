// Stand-in for the host framework's metadata source interface: catalog rows whose values are read by column tag.
package com.amazon.dsi.dataengine.interfaces;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.support.exceptions.ErrorException;

/**
 * Rows of catalog data; the cursor starts before the first row.
 */
public interface IMetadataSource
{
    /** @return true when a row was reached. */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Stores the current row's value for the tag in data, or sets it null.
     *
     * @return true when more of the value is left beyond offset + maxSize.
     */
    boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
        throws ErrorException;

    void close();
}
