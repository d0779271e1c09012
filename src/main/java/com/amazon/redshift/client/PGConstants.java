package com.amazon.redshift.client;

/**
 * Constants of the PostgreSQL client.
 */
public interface PGConstants
{
    /** The fewest rows a statement's fetch size asks for in blocking rows mode. */
    int MIN_BLOCKING_ROWS_MODE = 5;
}
