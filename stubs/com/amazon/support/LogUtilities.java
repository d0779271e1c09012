// Stand-in for the host framework's logging helpers: writes "LEVEL message" lines to System.err.
package com.amazon.support;

import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Static logging helpers; each is a no-op when the logger is null, disabled or set below the level.
 */
public final class LogUtilities
{
    private LogUtilities()
    {
    }

    /**
     * Logs, at TRACE, the calling class and method with its arguments.
     */
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        if (isOn(log, LogLevel.TRACE))
        {
            StackWalker.StackFrame caller = StackWalker.getInstance().walk(
                s -> s.skip(1).findFirst()).orElse(null);
            String where = (null == caller) ? "?" : caller.getClassName() + "." + caller.getMethodName();
            StringJoiner params = new StringJoiner(", ", where + "(", ")");
            for (Object arg : (null == args) ? new Object[0] : args)
            {
                params.add(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
            }
            write(LogLevel.TRACE, params.toString());
        }
    }

    public static void logDebug(String message, ILogger log)
    {
        log(LogLevel.DEBUG, message, log);
    }

    public static void logDebug(Throwable t, ILogger log)
    {
        log(LogLevel.DEBUG, String.valueOf(t), log);
    }

    public static void logError(String message, ILogger log)
    {
        log(LogLevel.ERROR, message, log);
    }

    public static void logError(Throwable t, ILogger log)
    {
        log(LogLevel.ERROR, String.valueOf(t), log);
    }

    public static void logFatal(String message, ILogger log)
    {
        log(LogLevel.FATAL, message, log);
    }

    public static void logFatal(Throwable t, ILogger log)
    {
        log(LogLevel.FATAL, String.valueOf(t), log);
    }

    private static void log(LogLevel level, String message, ILogger log)
    {
        if (isOn(log, level))
        {
            write(level, message);
        }
    }

    private static boolean isOn(ILogger log, LogLevel level)
    {
        return null != log && log.isEnabled() && null != log.getLogLevel()
            && level.ordinal() <= log.getLogLevel().ordinal();
    }

    private static void write(LogLevel level, String message)
    {
        System.err.println(level + " " + message);
    }
}
