package com.amazon.redshift.client;

import com.amazon.redshift.client.messages.inbound.ErrorResponse;

/**
 * Turns the connection's filter level setting into the level the inbound data handler compares
 * notices with.
 */
public final class FilterUtilities
{
    private FilterUtilities()
    {
    }

    /**
     * @param level a severity name (FATAL, PANIC, ERROR, WARNING, NOTICE, LOG, INFO or DEBUG)
     * @return the severity's rank; notices of a higher rank are dropped. Null or an unknown name keeps
     *         every notice.
     */
    public static int translateLevel(String level)
    {
        for (ErrorResponse.Severity severity : ErrorResponse.Severity.values())
        {
            if (severity.name().equalsIgnoreCase(level))
            {
                return severity.ordinal();
            }
        }
        return ErrorResponse.Severity.DEBUG.ordinal();
    }
}
