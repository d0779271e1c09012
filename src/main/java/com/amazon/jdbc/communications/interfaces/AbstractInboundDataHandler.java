package com.amazon.jdbc.communications.interfaces;

import com.amazon.jdbc.communications.InboundMessagesContainer;
import com.amazon.jdbc.communications.InboundMessagesPipeline;
import com.amazon.jdbc.communications.channels.AbstractMessagesSocketChannel;
import com.amazon.jdbc.communications.exceptions.MessageBoundarySyncronizationLostException;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This abstract class processes data messages from the connected database
 * server. Once a message has been parsed, it is placed into the current
 * pipeline, either directly into its message container or through its
 * blocking queue of message containers, depending on the active row mode.
 */
public abstract class AbstractInboundDataHandler implements Closable
{
    /** Time in ms we will wait to place a container on the blocking queue.**/
    public static int BLOCKING_QUEUE_TIMEOUT = 100;
    //Temporary storage for messages before the container is handed to the blocking queue
    private InboundMessagesContainer m_results;
    //The pipelines waiting to receive messages
    protected List<InboundMessagesPipeline> m_pipelines;
    /** The row mode used by default **/
    protected int m_defaultNRowMode;
    /** the current row mode, taken from the current pipeline **/
    protected int m_activeNRowMode;
    /** The pipeline that currently receives the messages **/
    protected InboundMessagesPipeline m_currentPipeline;
    /** bool indicating if this handler is closing or being closed **/
    private boolean m_close;
    /** communication filter level **/
    protected int m_filterLevel;
    //connection log
    protected ILogger m_log;
    protected AbstractMessagesSocketChannel m_socketChannel;

    /**
     * Constructor.  
     * @param log
     * @param nrowMode
     * @param filterLevel
     */
    public AbstractInboundDataHandler(ILogger log, int nrowMode, int filterLevel)
    {
        m_pipelines = new ArrayList<>();
        m_log = log;
        m_defaultNRowMode = nrowMode;
        m_activeNRowMode = m_defaultNRowMode;
        m_filterLevel = filterLevel;
        m_close = false;
    }

    /**
     * Makes sure there is a current pipeline, taking the next one from the list if needed,
     * and updates the active row mode from it.
     *
     * @return true if there is a current pipeline
     */
    protected boolean validateCurrentPipeline()
    {
        //Grab the currentPipeline
        if(null == m_currentPipeline)
        {
            // if null and queue is not empty, then get the first in the queue
            if (! m_pipelines.isEmpty())
            {
                // Pipelines become current in the order they were added. Each is removed from the
                // list, so it becomes current only once.
                m_currentPipeline = m_pipelines.remove(0);
            }
        }
        
        if(null != m_currentPipeline)
        {
            // The row mode is read again on every call, so a change made through the pipeline's
            // setNRowMode applies to the next message.
            m_activeNRowMode = m_currentPipeline.getNRowMode();
            return true;
        }
        
        return false;
    }

    /**
     * Closes all pipelines, by emptying m_pipelines
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_log);
        if(null != m_currentPipeline)
        {
            m_currentPipeline.close();
            m_currentPipeline = null;
        }
        if (null != m_pipelines)
        {
            // Each call takes the next pipeline from the list, and the loop ends when the list is
            // empty.
            while(validateCurrentPipeline())
            {
                m_currentPipeline.close();
                m_currentPipeline = null;
            }
        }
    }
    
    /**
     * Closes all pipelines, passing the fatal exception to each of them
     * @param e
     */
    public void close(ErrorException e)
    {
        LogUtilities.logFunctionEntrance(m_log);
        if(null != m_currentPipeline)
        {
            m_currentPipeline.close(e);
            m_currentPipeline = null;
        }
        if (null != m_pipelines)
        {
            while(validateCurrentPipeline())
            {
                m_currentPipeline.close(e);
                m_currentPipeline = null;
            }
        }
    }

    /**
     * Adds a pipeline to the list of pipelines waiting to receive messages.
     */
    public void addPipeline(InboundMessagesPipeline pipeline)
    {
        if(null != pipeline)
        {
            if(! m_pipelines.add(pipeline))
            {
                LogUtilities.logFatal("Could not add to pipeline", m_log);
            }
        }
    }
    
    /**
     * Sets the socket channel
     */
    public void setSocketChannel(AbstractMessagesSocketChannel socketChannel)
    {
        m_socketChannel = socketChannel;
    }
    
    /**
     * Discards the pending results container and the current pipeline, so the next queued one
     * receives the next messages.
     */
    public void removeCurrentPipeline()
    {
        // The next message in row mode 0 starts a fresh container.
        m_results = null;
        m_currentPipeline = null;
    }
    
    /**
     * Closes the operation of the current pipeline, if any.
     */
    public void closeOperation()
    {
        if(null != m_currentPipeline)
        {
            m_currentPipeline.closeCurrentOperation();
        }
    }
    
    /**
     * Adds an inbound message to the current pipeline
     * @param message
     * @param bLast
     */
    public void addToPipeline(IInboundMessage message, boolean bLast)
    {
        //set the currentPipeline
        validateCurrentPipeline();
        
        // In row mode 0, messages are collected in m_results and handed over through the
        // pipeline's queue. Any other row mode writes straight into the pipeline's single
        // container.
        if(0 == m_activeNRowMode)
        {
            // When m_results is missing or refuses the message, a new container is started for it.
            if(null == m_results || ! m_results.add(message))
            {
                //was not added, so add it to a new container
                addToNewContainer(message);
            }
            m_currentPipeline.m_totalMessageCount++;
            // This runs after every message, but only a container not yet queued is offered. Later
            // messages reach the reader through the container it already holds.
            addContainerToBlockingQueue();
        }
        else
        {
            // A container that setNRowMode has replaced refuses the message, which then goes to
            // the pipeline's new container.
            InboundMessagesContainer container = m_currentPipeline.m_currentMessagesContainer;
            if(container.add(message, bLast) || (container != m_currentPipeline.m_currentMessagesContainer
                && m_currentPipeline.m_currentMessagesContainer.add(message, bLast)))
            {
                // The total grows only for accepted messages, so the reader does not wait for a
                // rejected one.
                m_currentPipeline.m_totalMessageCount++;
            }
            else
            {
                if(m_log.isEnabled())
                {
                    LogUtilities.logDebug("Pipeline would not accept message: " + message.toString(), m_log);
                }
            }
        }
    }
    
    /**
     * creates a new results container with the active row mode and adds the message to it.
     * @param message
     */
    private void addToNewContainer(IInboundMessage message)
    {
        // This replaces m_results. A previous container that is already queued stays with the
        // reader.
        m_results = new InboundMessagesContainer(m_activeNRowMode);
        if(! m_results.add(message))
        {
            StringBuilder builder = new StringBuilder();
            builder.append("addToNewContainer failed:");
            builder.append(message.getClass().getSimpleName());
            LogUtilities.logFatal(builder.toString(), m_log);
        }
    }
    
    /**
     * Offers the results container to the blocking queue of the current pipeline,
     * if it is not queued yet, so it can be read off one at a time.
     * Retries when interrupted; logs if the offer times out.
     */
    private void addContainerToBlockingQueue()
    {
        if (null != m_results && ! m_results.isInQueue())
        {
            while(! m_close)
            {
                try
                {
                    // With a queue capacity of one, the offer can wait up to
                    // BLOCKING_QUEUE_TIMEOUT (100 ms) while the previous container is still
                    // queued.
                    if(m_currentPipeline.m_messageContainers.offer(m_results, AbstractInboundDataHandler.BLOCKING_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS))
                    {
                        m_results.setInQueue();
                    }
                    else
                    {
                        LogUtilities.logFatal("addContainerToBlockingQueue failed:", m_log);
                    }
                    
                    // One offer is made whether it succeeds or times out; only interruption
                    // retries. A timed-out container stays marked not in-queue, so the next
                    // addToPipeline offers it again.
                    return;
                }
                catch(InterruptedException ie)
                {
                    //retry
                }
            }
        }
    }
    
    /**
     * Handles a buffer of data received from the server.
     *
     * @param buffer The inbound Socket Message data buffer received from the
     * SocketChannel.
     *
     */
    public abstract void handle(ByteBuffer buffer) throws MessageBoundarySyncronizationLostException, ErrorException;
    
    /**
     * 
     * @return true if an operation is open
     */
    public abstract boolean isOpenOperation();
}
