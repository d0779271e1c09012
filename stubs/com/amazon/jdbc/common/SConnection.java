// Stand-in for the host framework's JDBC connection: only carries the connection's warning listener here.
package com.amazon.jdbc.common;

import com.amazon.support.IWarningListener;

/**
 * The JDBC-side connection.
 */
public class SConnection
{
    private final IWarningListener m_warningListener;

    public SConnection(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }
}
