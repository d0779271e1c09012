/*
 * Reports a fixed log level and forwards external messages to one shared java.util.logging logger,
 * whose own configured level, not m_level, decides what external output appears.
 */
package com.amazon.redshift.core;

import com.amazon.support.LogLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connection's logger at a given level; its external side is the java.util.logging logger
 * "com.amazon.redshift".
 */
public class PGLogger implements IPGLogger
{
    private static final Logger s_externalLogger = Logger.getLogger("com.amazon.redshift");

    private final LogLevel m_level;

    public PGLogger(LogLevel level)
    {
        m_level = level;
    }

    @Override
    public boolean isEnabled()
    {
        // Any level except OFF counts as enabled.
        return LogLevel.OFF != m_level;
    }

    @Override
    public LogLevel getLogLevel()
    {
        return m_level;
    }

    @Override
    public boolean isExternalLoggerEnabled()
    {
        // Checks FINE because logDebugExternal writes at FINE, so INFO messages can still pass
        // when this returns false.
        return s_externalLogger.isLoggable(Level.FINE);
    }

    @Override
    public void logInfoExternal(String message)
    {
        s_externalLogger.info(message);
    }

    @Override
    public void logDebugExternal(String message)
    {
        s_externalLogger.fine(message);
    }
}
