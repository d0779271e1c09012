package com.amazon.jdbc.communications.exceptions;

/**
 * Message keys of the communications framework.
 */
public enum MessagesFrameworkMessageKey
{
    CONN_GENERAL_ERR
}
