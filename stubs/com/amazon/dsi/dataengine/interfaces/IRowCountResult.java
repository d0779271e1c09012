// Stand-in for the host framework's row count result interface: the count a statement affected.
package com.amazon.dsi.dataengine.interfaces;

import com.amazon.support.exceptions.ErrorException;

/**
 * The row count of one executed statement.
 */
public interface IRowCountResult
{
    boolean hasRowCount();

    long getRowCount() throws ErrorException;

    void close();
}
