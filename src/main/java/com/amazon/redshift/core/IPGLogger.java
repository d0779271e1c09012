package com.amazon.redshift.core;

import com.amazon.support.ILogger;

/**
 * The connection's logger, which can also write to an external logger.
 */
public interface IPGLogger extends ILogger
{
    boolean isExternalLoggerEnabled();

    void logInfoExternal(String message);

    void logDebugExternal(String message);
}
