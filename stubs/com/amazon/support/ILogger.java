// Stand-in for the host framework's logger interface: tells whether logging is on and at which level.
package com.amazon.support;

/**
 * A logger as the host hands it to the driver.
 */
public interface ILogger
{
    /** @return true when logging is switched on. */
    boolean isEnabled();

    /** @return the most detailed level that is written. */
    LogLevel getLogLevel();
}
