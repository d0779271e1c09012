package com.amazon.jdbc.communications.interfaces;

/**
 * Something that tells its listeners when the socket closes.
 */
public interface SocketCloseObservable
{
    void addSocketCloseListener(SocketCloseListener listener);

    void removeSocketCloseListener(SocketCloseListener listener);
}
