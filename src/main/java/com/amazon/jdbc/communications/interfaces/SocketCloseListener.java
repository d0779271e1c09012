package com.amazon.jdbc.communications.interfaces;

import com.amazon.support.exceptions.ErrorException;

/**
 * Told when the connection's socket closes.
 */
public interface SocketCloseListener
{
    /**
     * @param exception the error that closed the socket, or null for a requested close.
     */
    void socketClosed(ErrorException exception);
}
