// Stand-in for the host framework's result set interface: forward-only rows read column by column.
package com.amazon.dsi.dataengine.interfaces;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.support.exceptions.ErrorException;

/**
 * A forward-only result; columns are 0-based.
 */
public interface IResultSet
{
    /** @return true iff a following moveToNextRow will succeed. */
    boolean hasMoreRows() throws ErrorException;

    /** @return true when a row was reached. */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Stores the current row's value of the column in data.
     *
     * @return true when more of the value is left beyond offset + maxSize.
     */
    boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException;

    void close();
}
