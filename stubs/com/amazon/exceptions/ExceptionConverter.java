// Stand-in for the host framework's error converter: turns a driver ErrorException into a SQLException.
package com.amazon.exceptions;

import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * Converts driver errors to JDBC exceptions.
 */
public class ExceptionConverter
{
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    /**
     * @return a SQLException with the error's text, no SQL state and the error as cause.
     */
    public SQLException toSQLException(ErrorException e, IWarningListener listener, ILogger log)
    {
        LogUtilities.logError(e, log);
        return new SQLException(e.getMessage(), null, e);
    }
}
