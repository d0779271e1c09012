package com.amazon.jdbc.communications.channels;

import com.amazon.jdbc.communications.InboundMessagesPipeline;
import com.amazon.jdbc.communications.exceptions.MessagesFrameworkMessageKey;
import com.amazon.jdbc.communications.interfaces.AbstractInboundDataHandler;
import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.jdbc.communications.interfaces.Closable;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.LockSupport;

/**
 * A socket that sends outbound messages and hands the bytes it reads to its inbound data handler.
 * The plain socket reads and writes bytes as they are; a subclass may wrap them.
 */
public abstract class AbstractMessagesSocketChannel implements Closable
{
    private static final int READ_BUFFER_SIZE = 64 * 1024;

    protected final SocketChannel m_channel;
    protected final AbstractInboundDataHandler m_handler;
    protected final ILogger m_log;
    protected final ByteBuffer m_readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

    protected AbstractMessagesSocketChannel(
        SocketChannel channel,
        AbstractInboundDataHandler handler,
        ILogger log)
    {
        m_channel = channel;
        m_handler = handler;
        m_log = log;
        handler.setSocketChannel(this);
    }

    public SocketChannel getSocketChannel()
    {
        return m_channel;
    }

    public int getReadBufferCapacity()
    {
        return m_readBuffer.capacity();
    }

    /**
     * Sends the messages. A non-null pipeline is queued on the handler before the bytes go out, so
     * it receives the answer; null leaves the answer to the current pipeline.
     */
    public synchronized void write(InboundMessagesPipeline pipeline, AbstractOutboundMessage[] messages)
        throws ErrorException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (AbstractOutboundMessage message : messages)
            {
                message.serialize(out);
            }
            m_handler.addPipeline(pipeline);
            writeBytes(ByteBuffer.wrap(out.toByteArray()));
        }
        catch (IOException failure)
        {
            LogUtilities.logError(failure, m_log);
            ErrorException exp = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                MessagesFrameworkMessageKey.CONN_GENERAL_ERR.name(), String.valueOf(failure.getMessage()));
            exp.initCause(failure);
            throw exp;
        }
    }

    /**
     * Reads what the socket holds and hands it to the handler.
     * @return the number of bytes read, -1 at the end of the stream
     */
    public int read() throws IOException, ErrorException
    {
        m_readBuffer.clear();
        int count = m_channel.read(m_readBuffer);
        if (0 < count)
        {
            m_readBuffer.flip();
            m_handler.handle(m_readBuffer);
        }
        return count;
    }

    /**
     * Writes the bytes to the server.
     */
    protected void writeBytes(ByteBuffer data) throws IOException
    {
        // A non-blocking socket may take part of the data; wait for room for the rest.
        while (data.hasRemaining())
        {
            if (0 == m_channel.write(data))
            {
                LockSupport.parkNanos(100000);
            }
        }
    }

    @Override
    public void close()
    {
        try
        {
            m_channel.close();
        }
        catch (IOException e)
        {
            LogUtilities.logDebug(e, m_log);
        }
    }
}
