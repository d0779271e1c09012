/*
 * A TLS client channel built on the base socket channel. The constructor creates an SSLEngine in
 * client mode from the given key and trust managers, sizes its buffers from the session, and runs
 * the handshake with the socket set to blocking. On reads, encrypted bytes collect in m_netIn and
 * are unwrapped into m_appIn. The plain bytes are then gathered and passed to the handler outside
 * the lock, and an engine status of CLOSED is reported as -1. On writes, the data is wrapped
 * record by record into m_netOut and sent through the base class's writeBytes. The read block and
 * writeBytes share this object's lock, and m_netIn stays in write mode between calls.
 */
package com.amazon.jdbc.communications.channels;

import com.amazon.jdbc.communications.interfaces.AbstractInboundDataHandler;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * A socket channel that carries the messages over TLS. The handshake runs in the constructor; the
 * trust managers decide which server certificates are accepted.
 */
public class SSLMessagesSocketChannel extends AbstractMessagesSocketChannel
{
    /**
     * An empty source used when the engine must send handshake or close records of its own.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine m_engine;
    /** Encrypted bytes read and not yet unwrapped. */
    private final ByteBuffer m_netIn;
    /**
     * Holds one wrapped record at a time; it is cleared before each wrap.
     */
    private final ByteBuffer m_netOut;
    /**
     * Receives unwrapped plain bytes and is emptied after each unwrap.
     */
    private final ByteBuffer m_appIn;

    public SSLMessagesSocketChannel(
        SocketChannel channel,
        AbstractInboundDataHandler handler,
        String host,
        int port,
        KeyManager[] keyManagers,
        TrustManager[] trustManagers,
        ILogger log)
        throws IOException
    {
        super(channel, handler, log);
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            m_engine = context.createSSLEngine(host, port);
        }
        catch (GeneralSecurityException failure)
        {
            throw new SSLException(failure);
        }
        m_engine.setUseClientMode(true);
        // The packet buffer size is the largest TLS record the session can produce or accept.
        m_netIn = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
        m_netOut = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
        m_appIn = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());

        boolean blocking = channel.isBlocking();
        // The handshake loop reads from the socket. In blocking mode, that read waits for data
        // instead of returning 0 and spinning.
        channel.configureBlocking(true);
        try
        {
            handshake();
        }
        catch (RuntimeException failure)
        {
            // A trust manager that cannot check the certificate, such as one of an empty trust store.
            throw new SSLException(failure);
        }
        // Puts back the blocking mode the caller had set.
        channel.configureBlocking(blocking);
    }

    private void handshake() throws IOException
    {
        m_engine.beginHandshake();
        SSLEngineResult.HandshakeStatus status = m_engine.getHandshakeStatus();
        while (SSLEngineResult.HandshakeStatus.FINISHED != status
            && SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING != status)
        {
            if (SSLEngineResult.HandshakeStatus.NEED_WRAP == status)
            {
                wrap(EMPTY);
            }
            else if (SSLEngineResult.HandshakeStatus.NEED_UNWRAP == status)
            {
                // The engine tries to unwrap first, and the socket is read only on underflow,
                // meaning no complete record is buffered yet. A read of -1 means the stream ended
                // during the handshake.
                if (SSLEngineResult.Status.BUFFER_UNDERFLOW == unwrap().getStatus()
                    && 0 > m_channel.read(m_netIn))
                {
                    throw new EOFException("The server closed the connection during the SSL handshake.");
                }
            }
            else
            {
                // NEED_TASK: the delegated tasks must finish before the handshake can go on.
                runTasks();
            }
            status = m_engine.getHandshakeStatus();
        }
    }

    /**
     * Reads and decrypts what the socket holds, and hands the plain bytes to the handler outside the
     * lock, so a handler waiting for room never holds up a writer.
     */
    @Override
    public int read() throws IOException, ErrorException
    {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        int count;
        SSLEngineResult result;
        synchronized (this)
        {
            // The new bytes are appended after any partial record left over from the previous
            // read.
            count = m_channel.read(m_netIn);
            do
            {
                result = unwrap();
                // The position of m_appIn equals the number of plain bytes this unwrap produced.
                plain.write(m_appIn.array(), 0, m_appIn.position());
                m_appIn.clear();
                if (SSLEngineResult.HandshakeStatus.NEED_TASK == result.getHandshakeStatus())
                {
                    runTasks();
                }
                else if (SSLEngineResult.HandshakeStatus.NEED_WRAP == result.getHandshakeStatus())
                {
                    wrap(EMPTY);
                }
            }
            // Here && binds before ||. The loop goes on while records unwrap and bytes remain, or
            // after an overflow, since m_appIn was just emptied. It stops on underflow, leaving a
            // partial record for the next read, or on CLOSED.
            while (SSLEngineResult.Status.OK == result.getStatus() && m_netIn.position() > 0
                || SSLEngineResult.Status.BUFFER_OVERFLOW == result.getStatus());
        }
        if (0 < plain.size())
        {
            m_handler.handle(ByteBuffer.wrap(plain.toByteArray()));
        }
        // CLOSED returns -1 even if bytes were read, so the reader thread treats it as the end of
        // the stream.
        return (SSLEngineResult.Status.CLOSED == result.getStatus()) ? -1 : count;
    }

    /**
     * This shares the lock with the read block, whose wrap also uses m_netOut and the engine.
     */
    @Override
    protected synchronized void writeBytes(ByteBuffer data) throws IOException
    {
        wrap(data);
    }

    /**
     * Encrypts all of the data and sends it.
     */
    private void wrap(ByteBuffer data) throws IOException
    {
        // Using do-while means an empty source still gets one wrap, which handshake and close
        // records need.
        do
        {
            m_netOut.clear();
            m_engine.wrap(data, m_netOut);
            m_netOut.flip();
            // The base writeBytes sends the whole record before the next one is wrapped.
            super.writeBytes(m_netOut);
        }
        while (data.hasRemaining());
    }

    private SSLEngineResult unwrap() throws SSLException
    {
        // The flip lets the engine read the buffer. The compact then moves any unread partial
        // record to the front and returns the buffer to write mode for the next socket read.
        m_netIn.flip();
        SSLEngineResult result = m_engine.unwrap(m_netIn, m_appIn);
        m_netIn.compact();
        return result;
    }

    private void runTasks()
    {
        // Runs each delegated task on the calling thread until the engine has none left.
        for (Runnable task = m_engine.getDelegatedTask(); null != task; task = m_engine.getDelegatedTask())
        {
            task.run();
        }
    }
}
