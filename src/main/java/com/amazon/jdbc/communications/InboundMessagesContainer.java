package com.amazon.jdbc.communications;

import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.Closable;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.util.ArrayDeque;

/**
 * The messages the reader thread hands over to one pipeline, read off in arrival order. A positive
 * row mode bounds it: the reader thread then waits for room before adding a row. A container that
 * its reader found empty takes no more messages, so the writer starts a new one.
 */
public class InboundMessagesContainer implements Closable
{
    /** How long next waits when no time-out is given. */
    private static final int POLL_INTERVAL_MS = 20;

    /** The most messages held before an add waits, 0 for no bound. */
    private final int m_capacity;
    private final ArrayDeque<IInboundMessage> m_messages = new ArrayDeque<>();
    private boolean m_inQueue = false;
    /** Set once the reader found the container empty. */
    private boolean m_finished = false;
    private boolean m_closed = false;

    public InboundMessagesContainer(int nRowMode)
    {
        m_capacity = Math.max(0, nRowMode);
    }

    /**
     * Adds the message without waiting for room.
     * @return false if the container takes no more messages
     */
    public boolean add(IInboundMessage message)
    {
        return add(message, true);
    }

    /**
     * Adds the message, waiting for room in a bounded container unless bLast says the message ends
     * a run of rows.
     * @return false if the container takes no more messages
     */
    public synchronized boolean add(IInboundMessage message, boolean bLast)
    {
        while (!bLast && 0 < m_capacity && m_messages.size() >= m_capacity && !m_closed && !m_finished)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        if (m_closed || m_finished)
        {
            return false;
        }
        m_messages.add(message);
        notifyAll();
        return true;
    }

    /**
     * Takes the next message, waiting up to timeoutMs for one, or one poll interval when timeoutMs is
     * 0: a reader holds its pipeline's lock while it waits here, so a close must get its turn.
     * @return the message, or null on time-out or close
     */
    public synchronized IInboundMessage next(int timeoutMs) throws InboundErrorMessage
    {
        long deadline = System.currentTimeMillis() + ((0 < timeoutMs) ? timeoutMs : POLL_INTERVAL_MS);
        while (m_messages.isEmpty() && !m_closed)
        {
            long wait = deadline - System.currentTimeMillis();
            if (0 >= wait)
            {
                return null;
            }
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                throw new InboundErrorMessage("Interrupted while waiting for a message.");
            }
        }
        notifyAll();
        return m_messages.poll();
    }

    /**
     * @return true if a message can be taken now; false ends the container's use.
     */
    public synchronized boolean hasNext()
    {
        if (m_messages.isEmpty())
        {
            m_finished = true;
            notifyAll();
            return false;
        }
        return true;
    }

    public synchronized void setInQueue()
    {
        m_inQueue = true;
    }

    public synchronized boolean isInQueue()
    {
        return m_inQueue;
    }

    @Override
    public synchronized void close()
    {
        m_closed = true;
        notifyAll();
    }
}
