package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.exceptions.IncorrectTypeException;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.jdbc.common.SConnection;
import com.amazon.jdbc.jdbc41.S41DatabaseMetaData;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.dataengine.PGResultSet;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * JDBC 4.1 implementation of the metadata class
 */
public class PGJDBC41DatabaseMetaData extends S41DatabaseMetaData {

    public PGJDBC41DatabaseMetaData(IConnection connection, SConnection jdbcConnection, ILogger logger)
            throws SQLException {
        super(jdbcConnection, logger);

        try {
            setDefaultProperties((PGJDBCConnection) connection);
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private void setDefaultProperties(PGJDBCConnection pgConnection) throws ErrorException {
        PGResultSet resultSet = null;
        ArrayList<String> serverInformation = new ArrayList<String>();
        DataWrapper data = null;
        Object currentValue = null;
        resultSet = new PGResultSet(pgConnection.getPostgresqlClient()
                .directExecute("SELECT character_value, version()"
                             + " FROM INFORMATION_SCHEMA.SQL_IMPLEMENTATION_INFO"
                             + " WHERE implementation_info_id = '17'"
                             + " or implementation_info_id = '18'", 0, 0, null, true), 0, m_logger);
        while (resultSet.hasMoreRows()) {
            data = new DataWrapper();
            if (resultSet.moveToNextRow()) {
                // Get the implementation info value (server name or version)
                resultSet.getData(0, 0, -1, data);
                try {
                    if (null != (currentValue = data.getVarChar())) {
                        serverInformation.add((String) currentValue);
                    } else {
                        serverInformation.add("");
                    }
                } catch (IncorrectTypeException ite) {
                    throw PGJDBCDriver.s_PostgreSQLMessages
                            .createGeneralException(PGJDBCMessageKey.CONN_DEFAULT_PROP_ERR.name(), ite);
                }
                // Check the version() string for a Redshift server
                resultSet.getData(1, 0, -1, data);
                try {
                    String fullServerName = (String) data.getVarChar();
                    if (null != fullServerName) {
                        if (fullServerName.matches("(?i:.*redshift.*)"))
                        {
                            // The case of redshift
                            PGCoreUtils.REDSHIFT_SERVER = true;
                        }
                    }
                } catch (IncorrectTypeException e) {
                    //Log exception for version() function failed
                    LogUtilities.logError(e, m_logger);
                    throw PGJDBCDriver.s_PostgreSQLMessages
                            .createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), e.getCause());
                }
            }
        }
        resultSet.close();
        resultSet = null;

        PGCoreUtils.SERVER_NAME = serverInformation.get(0);
        PGCoreUtils.SERVER_VERSION = serverInformation.get(1);

        // If the server version is greater than or equal to 9, we need to set the extra_float_digits to 3.
        String version = PGCoreUtils.SERVER_VERSION;
        int major = Integer.parseInt(version.split("\\.")[0]);

        if (major >= 9) {
            pgConnection.getPostgresqlClient().directExecuteImmediately("SET extra_float_digits = 3", null);
        }

        ArrayList<Integer> sqlSizingValueList = new ArrayList<Integer>();
        resultSet = new PGResultSet(pgConnection.getPostgresqlClient()
                .directExecute("SELECT supported_value"
                             + " FROM INFORMATION_SCHEMA.SQL_SIZING"
                             + " WHERE sizing_id = 34"
                             + " or sizing_id = 30"
                             + " or sizing_id = 31"
                             + " or sizing_id = 10005"
                             + " or sizing_id = 32"
                             + " or sizing_id = 35"
                             + " or sizing_id = 107"
                             + " or sizing_id = 97"
                             + " or sizing_id = 99"
                             + " or sizing_id = 100"
                             + " or sizing_id = 101", 0, 0, null, false), 0, m_logger);
        while (resultSet.hasMoreRows()) {
            int sizingIntValue = -1;
            data = new DataWrapper();
            resultSet.moveToNextRow();
            // Get SQL_SIZING supported value
            resultSet.getData(0, 0, -1, data);
            try {
                if (null != data.getInteger()) {
                    sizingIntValue = PGCoreUtils.safeLongToInt(data.getInteger());
                }
                sqlSizingValueList.add(sizingIntValue);
            } catch (IncorrectTypeException ite) {
                throw PGJDBCDriver.s_PostgreSQLMessages
                        .createGeneralException(PGJDBCMessageKey.CONN_DEFAULT_PROP_ERR.name(), ite);
            }
        }
        resultSet.close();
        resultSet = null;
        try {
            // Numeric keys are the connection property ids
            pgConnection.setProperty(101, new Variant(0, "PostgreSQLJDBCDriver"));
            pgConnection.setProperty(139, new Variant(0, "User"));
            pgConnection.setProperty(22, new Variant(0, pgConnection.getConnectionSettings().m_Schema));
            pgConnection.setProperty(58, new Variant(0, "\""));
            pgConnection.setProperty(80, new Variant(0, "N"));
            pgConnection.setProperty(69, new Variant(2, (char) (int) sqlSizingValueList.get(0)));
            pgConnection.setProperty(71, new Variant(2, (char) (int) sqlSizingValueList.get(1)));
            pgConnection.setProperty(72, new Variant(2, (char) (int) sqlSizingValueList.get(2)));
            pgConnection.setProperty(73, new Variant(2, (char) (int) sqlSizingValueList.get(3)));
            pgConnection.setProperty(66, new Variant(2, (char) (int) sqlSizingValueList.get(4)));
            pgConnection.setProperty(68, new Variant(2, (char) (int) sqlSizingValueList.get(5)));
            pgConnection.setProperty(75, new Variant(2, (char) (int) sqlSizingValueList.get(6)));
            pgConnection.setProperty(76, new Variant(2, (char) (int) sqlSizingValueList.get(7)));
            pgConnection.setProperty(81, new Variant(2, (char) (int) sqlSizingValueList.get(8)));
            pgConnection.setProperty(83, new Variant(2, (char) (int) sqlSizingValueList.get(9)));
            pgConnection.setProperty(85, new Variant(2, (char) (int) sqlSizingValueList.get(10)));
            pgConnection.setProperty(41, new Variant(0, PGCoreUtils.SERVER_NAME));
            pgConnection.setProperty(42, new Variant(0, PGCoreUtils.SERVER_VERSION));
            pgConnection.setProperty(74, new Variant(2, '\u0001'));
        } catch (Exception e) { throw PGJDBCDriver.s_PostgreSQLMessages
                .createGeneralException(PGJDBCMessageKey.CONN_DEFAULT_PROP_ERR.name(), e); }
    }
}
