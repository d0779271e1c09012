/*
 * A plain TCP channel that uses the base channel's socket reads and writes without change.
 */
package com.amazon.jdbc.communications.channels;

import com.amazon.jdbc.communications.interfaces.AbstractInboundDataHandler;
import com.amazon.support.ILogger;

import java.nio.channels.SocketChannel;

/**
 * A plain TCP socket channel for the messages.
 */
public class MessagesSocketChannel extends AbstractMessagesSocketChannel
{
    public MessagesSocketChannel(SocketChannel channel, AbstractInboundDataHandler handler, ILogger log)
    {
        // The base constructor also registers this channel with the handler.
        super(channel, handler, log);
    }
}
