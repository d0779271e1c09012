package com.amazon.jdbc.communications.interfaces;

/**
 * Something that holds resources until it is closed.
 */
public interface Closable
{
    void close();
}
