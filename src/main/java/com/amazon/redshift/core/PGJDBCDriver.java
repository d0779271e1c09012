package com.amazon.redshift.core;

import com.amazon.support.MessageSource;

/**
 * The driver's shared parts.
 */
public final class PGJDBCDriver
{
    /** The driver's message texts. */
    public static final MessageSource s_PostgreSQLMessages =
        new MessageSource("/com/amazon/redshift/core/messages.properties");

    private PGJDBCDriver()
    {
    }
}
