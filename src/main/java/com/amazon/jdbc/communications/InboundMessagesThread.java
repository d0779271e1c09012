package com.amazon.jdbc.communications;

import com.amazon.jdbc.communications.channels.AbstractMessagesSocketChannel;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.redshift.client.InboundDataHandler;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The background reader of a connection: it waits on the selector for the socket's data and hands it
 * to the inbound data handler. When the server ends the connection, or gives no answer for the socket
 * time-out while an operation waits for one, it closes the handler's pipelines with the error and
 * tells its socket close listeners.
 */
public class InboundMessagesThread extends Thread
{
    /** How long one wait on the selector lasts before the time-out and close are checked. */
    private static final int SELECT_INTERVAL_MS = 100;
    /** How long a requested close waits for the reader to end. */
    private static final int JOIN_TIMEOUT_MS = 5000;

    private final Selector m_selector;
    private final AbstractMessagesSocketChannel m_channel;
    private final InboundDataHandler m_handler;
    private final String m_host;
    private final int m_port;
    private final int m_socketTimeoutMS;
    private final IPGLogger m_log;
    private final List<SocketCloseListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_closed = false;

    public InboundMessagesThread(
        Selector selector,
        AbstractMessagesSocketChannel channel,
        InboundDataHandler handler,
        int keepAliveMinutes,
        String host,
        int port,
        int socketTimeoutMS,
        IPGLogger log)
    {
        super("InboundMessagesThread-" + host + ":" + port);
        setDaemon(true);
        m_selector = selector;
        m_channel = channel;
        m_handler = handler;
        m_host = host;
        m_port = port;
        m_socketTimeoutMS = socketTimeoutMS;
        m_log = log;
    }

    public void addSocketCloseListener(SocketCloseListener listener)
    {
        m_listeners.add(listener);
    }

    @Override
    public void run()
    {
        long lastActivity = System.currentTimeMillis();
        try
        {
            while (!m_closed)
            {
                int count = 0;
                if (0 < m_selector.select(SELECT_INTERVAL_MS))
                {
                    m_selector.selectedKeys().clear();
                    count = m_channel.read();
                }
                long now = System.currentTimeMillis();
                if (0 > count)
                {
                    ErrorException fatal = m_handler.getFatalError();
                    close((null != fatal) ? fatal : error(PGJDBCMessageKey.CONN_GENERAL_ERR,
                        "The server at " + m_host + ":" + m_port + " closed the connection."));
                }
                else if (0 < count || !m_handler.isOpenOperation())
                {
                    lastActivity = now;
                }
                else if (0 < m_socketTimeoutMS && now - lastActivity > m_socketTimeoutMS)
                {
                    LogUtilities.logFatal("The Socket Has TimedOut.", m_log);
                    close(error(PGJDBCMessageKey.PG_SOCKET_TIMEOUT_ERR, null));
                }
            }
        }
        catch (IOException | ErrorException | RuntimeException failure)
        {
            if (!m_closed)
            {
                LogUtilities.logError(failure, m_log);
                close((failure instanceof ErrorException) ? (ErrorException) failure
                    : error(PGJDBCMessageKey.CONN_GENERAL_ERR, String.valueOf(failure.getMessage())));
            }
        }
        finally
        {
            try
            {
                m_selector.close();
            }
            catch (IOException e)
            {
                LogUtilities.logDebug(e, m_log);
            }
        }
    }

    /**
     * Stops reading and closes the handler's pipelines. With an error, the pipelines and the socket
     * close listeners receive it; null is a requested close, which returns once the reader has ended,
     * so no close the reader was telling its listeners about reaches what the caller does next.
     */
    public void close(ErrorException exception)
    {
        boolean closing;
        synchronized (this)
        {
            closing = !m_closed;
            m_closed = true;
        }
        m_selector.wakeup();
        if (null == exception)
        {
            if (closing)
            {
                m_handler.close();
            }
            if (this != Thread.currentThread())
            {
                try
                {
                    join(JOIN_TIMEOUT_MS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            return;
        }
        if (!closing)
        {
            return;
        }
        // The listeners learn of the error before the readers that the pipelines' close wakes up.
        for (SocketCloseListener listener : m_listeners)
        {
            listener.socketClosed(exception);
        }
        m_handler.close(exception);
    }

    private static ErrorException error(PGJDBCMessageKey key, String param)
    {
        return (null == param) ? PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(key.name())
            : PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(key.name(), param);
    }
}
