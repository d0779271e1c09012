// Stand-in for the host framework's log levels: ordered from OFF (nothing) to TRACE (everything).
package com.amazon.support;

/**
 * Log levels, least detailed first.
 */
public enum LogLevel
{
    OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE
}
