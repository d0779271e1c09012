// Stand-in for the host framework's JDBC 4.1 DatabaseMetaData base: keeps the connection's listener and the logger.
package com.amazon.jdbc.jdbc41;

import com.amazon.jdbc.common.SConnection;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;

import java.sql.SQLException;

/**
 * Base of the driver's DatabaseMetaData.
 */
public class S41DatabaseMetaData
{
    /** The warning listener of the connection. */
    protected IWarningListener m_warningListener;

    /** The connection's logger. */
    protected ILogger m_logger;

    public S41DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        m_warningListener = (null == connection) ? null : connection.getWarningListener();
        m_logger = logger;
    }
}
