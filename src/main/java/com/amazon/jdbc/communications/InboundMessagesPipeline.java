package com.amazon.jdbc.communications;

import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.Closable;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.jdbc.communications.interfaces.IOperationMetadata;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.jdbc.communications.interfaces.SocketCloseObservable;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * If the row mode is positive, there is a single InboundMessagesContainer which is accessed directly.
 * Otherwise m_messageContainers is a blocking queue through which InboundMessagesContainers are handed
 * over to the reader.
 */
public abstract class InboundMessagesPipeline implements Closable, SocketCloseObservable
{
    /** capacity of the blocking queue **/
    static private final int BLOCKING_QUEUE_CAPACITY = 1;
    /** time to wait between checks for operation metadata **/
    static protected final int TIMEOUT_MS_WAIT = 20;
    /**
     * How long each poll of the container queue waits before the loop checks again for close and
     * for an open operation.
     */
    public static final int TIMEOUT_MS_BLOCKING_QUEUE = 20;
    /** default timeout value for calls with no explicit timeout request **/
    public static final int NO_REQUESTED_TIMEOUT = 0;
    /** timeout used by getNextMessageOfClass when no timeout is requested **/
    private static final int NEXT_PEEK_TIMEOUT_MS = 50;
    /** used when we have to grab remaining messages and move them to new blocking queue **/
    private static final int MESSAGE_GRAB_TIMEOUT_MS = 200;
    public String m_query;
    /** A pipeline may contain many InboundMessagesContainers, handed over through this queue **/
    public BlockingQueue<InboundMessagesContainer> m_messageContainers;
    /** The current message container being acted upon by the Reader **/
    public InboundMessagesContainer m_currentMessagesContainer;
    /** Listener that receives warnings **/
    public IWarningListener m_warningListener;
    /** True while an operation is open on this pipeline. **/
    private AtomicBoolean m_hasOpenOperation = new AtomicBoolean(false);
    /** Row mode; governs whether a single container or a blocking queue of containers is used **/
    protected int m_nRowMode;
    /** The number of messages consumed so far **/
    public int m_currentMessageIndex;
    /** The number of messages received so far **/
    public int m_totalMessageCount;
    //connection log
    protected ILogger m_log;
    /** bool indicating if pipeline is closing or being closed **/
    protected AtomicBoolean m_close;
    /** The operation metadata received so far, in order of arrival **/
    private List<IOperationMetadata> m_operationMetadata;
    /** if the fetching thread is waiting for the reader to create a metadata**/
    private AtomicBoolean m_waitingOperationMetadata;
    /** The message to be returned by getNextMessageOfClass, if it's not always in m_currentMessagesContainer **/
    public IInboundMessage m_peekedMessage = null;
    /** The list of listeners who should be notified if this pipeline is closed **/
    private List<SocketCloseListener> listeners = new ArrayList<SocketCloseListener>();
    /** If a fatal exception was received, it is stored here; it is thrown by isClosed **/
    private ErrorException m_fatalException = null;

    /**
     * Constructor.
     */
    public InboundMessagesPipeline(int nRowsMode, 
                                      ILogger log, 
                                      IWarningListener warningListener)
    {
        m_log = log;
        m_waitingOperationMetadata = new AtomicBoolean(false);
        m_close = new AtomicBoolean(false);
        m_warningListener = warningListener;
        // The reader thread adds while the caller's thread reads.
        m_operationMetadata = Collections.synchronizedList(new ArrayList<>());
        
        m_nRowMode = nRowsMode;
        m_currentMessageIndex = 0;
        // A positive row mode gets one container, created now and marked in-queue. A zero or
        // negative row mode uses the queue instead, whose capacity of one lets the writer hand
        // over at most one container ahead of the reader.
        if (0 < m_nRowMode)
        {
           m_currentMessagesContainer = new InboundMessagesContainer(m_nRowMode);
           m_currentMessagesContainer.setInQueue();
        }
        else
        {
           // The fair queue serves waiting threads in FIFO order.
           m_messageContainers = new ArrayBlockingQueue<>(BLOCKING_QUEUE_CAPACITY, true);
        }
    }

    /**
     * Processes a message taken from the pipeline.
     * @param message
     * @return false if reading should stop
     */
    protected abstract boolean handleMessage(IInboundMessage message) throws ErrorException;

    /**
     * This method used when blocking until the next message of a class arrives
     * @param type Class of IInboundMessage
     * @param timeout if not NO_REQUESTED_TIMEOUT, only a single attempt is made with this timeout
     * @returns true if we got a message of type.
     */
    protected boolean getNextMessageOfClass(Class type, int timeout) throws ErrorException
    {
        boolean bBlocking = false;
        // With no requested timeout, each read waits 50 ms and the loop repeats until a matching
        // message arrives, the pipeline closes or nothing is left. Otherwise only one pass is
        // made.
        if(NO_REQUESTED_TIMEOUT == timeout)
        {
            timeout = NEXT_PEEK_TIMEOUT_MS;
            bBlocking = true;
        }

        //loop while an operation is open or received messages remain unread
        while(! m_close.get() && (hasOpenOperation() || m_currentMessageIndex < m_totalMessageCount))
        {
            // A message left by peekNextMessage is consumed first, so a peek followed by this call
            // does not skip it.
            if(null != m_peekedMessage || validateCurrentContainer())//gets the current messages container, if it appears.  sets to null if we finish reading
            {
                IInboundMessage message = null;
                if(null == m_peekedMessage)
                {
                    synchronized(this)
                    {
                        // After close(ErrorException), isClosed throws the stored exception
                        // instead of returning.
                        if(isClosed()) return false;
                        
                        message = m_currentMessagesContainer.next(timeout);
                    }
                }
                else
                {
                    message = m_peekedMessage;
                    m_peekedMessage = null;
                }

                if(null != message)
                {
                    // The message counts as consumed before handleMessage runs, so a message that
                    // stops reading is still counted.
                    m_currentMessageIndex++;

                     // Messages of other classes also go through handleMessage. They are consumed
                     // and the loop keeps looking.
                     if(! handleMessage(message)) return false;

                     // A null type matches any message.
                     if(null == type || type.isInstance(message))
                     {
                         return true;
                     }
                }
                else
                {
                    LogUtilities.logDebug("No message found", m_log);
                }
            }

            if(! bBlocking) return false;
        }

        return false;
    }

    /**
     * This method is for peeking the next available message
     * @param timeout how long to wait for the next message.  if set to 0, this keeps waiting until a message arrives or the pipeline closes
     * @return the next IInboundMessage, which stays available for the next read.  if timeout is positive and no message arrives in time, null is returned
     */
    public IInboundMessage peekNextMessage(int timeout) throws ErrorException
    {
        // Repeated peeks return the same message until getNextMessageOfClass consumes it.
        if (null != m_peekedMessage)
        {
            return m_peekedMessage;
        }
        // Any waiting happens in validateCurrentContainer's queue poll or in the container's next.
        while(! m_close.get())
        {
            if(validateCurrentContainer())
            {
                synchronized(this)
                {
                    if(isClosed()) return null;
                
                    m_peekedMessage = m_currentMessagesContainer.next(timeout);
                }
                    
                if(null != m_peekedMessage)
                {
                    return m_peekedMessage;
                }
                else if (timeout > 0)//finish when polling a blocking queue gives not an instance
                {
                    return null;
                }   
            }
            else
            {
                // Nothing is queued and no operation is open, so no message can arrive.
                return null;
            }
        }
        return null;
    }

    /**
     * Extracted so can be reused by peek
     * @return True if there is a currentMessage to consume or peek
     */
    public boolean validateCurrentContainer()
    {
        // In single-container mode an existing container counts as readable without a hasNext
        // check, and the wait is left to next.
        if(0 < m_nRowMode)
        {
            if(null != m_currentMessagesContainer)
            {
                return true;
            }
            return false;
        }
        else
        {
            // In queue mode an exhausted container is dropped and the next one is taken from the
            // queue.
            if(null == m_currentMessagesContainer || ! m_currentMessagesContainer.hasNext())
            {
                m_currentMessagesContainer = null;
                
                // Polling goes on while an operation is open even when the queue is empty, because
                // the writer may still hand over a container. Closing ends it.
                while(! m_close.get() && null == m_currentMessagesContainer && (! m_messageContainers.isEmpty() || hasOpenOperation()))
                {
                    try
                    {
                        m_currentMessagesContainer = m_messageContainers.poll(TIMEOUT_MS_BLOCKING_QUEUE, TimeUnit.MILLISECONDS);

                        if(null == m_currentMessagesContainer)
                        {
                            if(m_log.isEnabled() )
                            {
                                LogUtilities.logDebug("InboundMessagePipeline waited", m_log);
                            }
                            continue;//isEmpty() might return true and then we will get a new one.  need to wait and revisit reader when it's arrived
                        }
                        else
                        {
                            return true;
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // An interruption does not end the wait; the queue is polled again.
                        continue;
                    }
                }
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks an operation as open on this pipeline.
     */
    public void openCurrentOperation()
    {
        m_hasOpenOperation.set(true);
    }

    /**
     * Marks the current operation of this pipeline as closed.
     */
    public void closeCurrentOperation()
    {
        m_hasOpenOperation.set(false);
    }

    /**
     *
     * @return true if an operation is open on this pipeline
     */
    public boolean hasOpenOperation()
    {
        return m_hasOpenOperation.get();
    }

    /**
     * Sets the warning listener.
     * @param warningListener
     */
    public void setWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    /**
     * Add operation metadata, and notify if the fetching thread is waiting on
     * it.
     *
     * @param operationMetadata
     */
    public void addOperationMetadata(IOperationMetadata operationMetadata)
    {
        // Metadata equal to an entry already stored is kept once, so repeated adds do not shift
        // later indexes.
        if(! m_operationMetadata.contains(operationMetadata))
        {
            m_operationMetadata.add(operationMetadata);
        }
        // The notify is sent only when a reader has flagged that it is waiting. The reader also
        // wakes every TIMEOUT_MS_WAIT, so a missed notify delays it by at most 20 ms.
        if(m_waitingOperationMetadata.get())
        {
            synchronized(this)
            {
                notify();
            }
            if(m_log.isEnabled() ) LogUtilities.logDebug("InboundMessagesPipeline waited", m_log);
        }
    }

    /**
     * Waits until the operation metadata at the given index has been added
     * or the pipeline is closed, and returns it.
     *
     * @return null if the pipeline was closed before the metadata arrived
     */
    public IOperationMetadata getOperationMetadata(int metadataIndex) throws ErrorException
    {
        if(metadataIndex >= m_operationMetadata.size())
        {
            m_waitingOperationMetadata.set(true);
            //wait for operation metadata
            synchronized(this)
            {
                // The condition is checked again under the lock after every wakeup, and closing
                // the pipeline ends the wait.
                while(metadataIndex >= m_operationMetadata.size() && ! m_close.get())
                {
                    try
                    {
                        wait(TIMEOUT_MS_WAIT);
                    }
                    catch(InterruptedException e)
                    {
                        //interrupted
                    }
                }
            }
            m_waitingOperationMetadata.set(false);
        }

        // This is reached without the metadata only when the pipeline closed first.
        if(m_operationMetadata.size() > metadataIndex)
        {
            return m_operationMetadata.get(metadataIndex);
        }
        else
        {
            if ( m_log.isEnabled() )
            {
                StringBuilder builder = new StringBuilder();
                builder.append( "GetOperationMetadata: index ");
                builder.append( metadataIndex );
                builder.append( ", m_operationMetadata.size() = ");
                builder.append( m_operationMetadata.size() );
                builder.append( ", hasOpenOperation=");
                builder.append( hasOpenOperation() );
                LogUtilities.logError(builder.toString(), m_log );
            }
            return null;
        }
    }

    /**
     * Closes this pipeline and every message container still held by it.
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_log);
        synchronized(this)
        {
            // The flag is set inside the lock, so a reader holding the lock in peekNextMessage or
            // getNextMessageOfClass sees the close on its next isClosed check.
            m_close.set(true);
            if(null != m_currentMessagesContainer)
            {
                m_currentMessagesContainer.close();
                m_currentMessagesContainer = null;
            }
            //clear the blocking queue as well
            while(null != m_messageContainers && null != (m_currentMessagesContainer = m_messageContainers.poll()))
            {
                if(null != m_currentMessagesContainer)
                {
                    m_currentMessagesContainer.close();
                    m_currentMessagesContainer = null;
                }
            }
        }
    }
    
    public int getOperationMetadataSize()
    {
        return m_operationMetadata.size();
    }

    @Override
    public void addSocketCloseListener(SocketCloseListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeSocketCloseListener(SocketCloseListener listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * Notifies the listeners of the fatal exception, stores it and closes the pipeline
     */
    public void close(ErrorException e)
    {
        // Listeners are told of the exception before it is stored and before the pipeline closes.
        for (SocketCloseListener listener : listeners)
        {
            listener.socketClosed(e);
        }
        // Storing before close() means any reader that sees m_close also gets the exception from
        // isClosed.
        m_fatalException = e;
        
        close();
    }
    
    public int getNRowMode()
    {
        return m_nRowMode;
    }
    
    /**
     * Migrates existing data from messages container into a NRowMode container
     * Timeout is a bit arbitrary, message data or threading issues may causes this to time out
     * @param nRowsMode
     * @throws InboundErrorMessage
     */
    public void setNRowMode(int nRowsMode) throws InboundErrorMessage
    {
        LogUtilities.logFunctionEntrance(m_log, nRowsMode);
        
        // A pipeline that leaves row mode gets the queue that a row mode of 0 reads from, before the
        // writer sees the new mode.
        BlockingQueue<InboundMessagesContainer> oldQueue = m_messageContainers;
        if(0 >= nRowsMode && null == oldQueue)
        {
            m_messageContainers = new ArrayBlockingQueue<>(BLOCKING_QUEUE_CAPACITY, true);
        }
        m_nRowMode = nRowsMode;
        synchronized(this)
        {
            //First, handle the existing container/containers
            if(null == m_currentMessagesContainer)
            {
                m_currentMessagesContainer = new InboundMessagesContainer(m_nRowMode);
                m_currentMessagesContainer.setInQueue();
            }
            else
            {
                //need to copy the contents to m_nRowMode container
                InboundMessagesContainer oldContainer = m_currentMessagesContainer;
                InboundMessagesContainer newContainer = new InboundMessagesContainer(m_nRowMode);
                // The unread messages of the current container move into a new container built for
                // the new row mode, under the old container's lock: the reader adds nothing to it
                // meanwhile, and once it is found empty the reader's add is refused and goes on to
                // the new container, behind the moved messages.
                synchronized(oldContainer)
                {
                    while(oldContainer.hasNext())
                    {
                        newContainer.add(oldContainer.next(MESSAGE_GRAB_TIMEOUT_MS));
                    }
                    // The new container is marked in-queue only after the copy.
                    newContainer.setInQueue();
                    m_currentMessagesContainer = newContainer;
                }
            }
            if(null != oldQueue)
            {
                InboundMessagesContainer oldContainer = null;
                try
                {
                    // The queue holds at most one container, so one poll of up to 200 ms collects
                    // whatever was waiting there, and its remaining messages are appended.
                    oldContainer = m_messageContainers.poll(MESSAGE_GRAB_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    while(null != oldContainer && oldContainer.hasNext())
                    {
                        m_currentMessagesContainer.add(oldContainer.next(MESSAGE_GRAB_TIMEOUT_MS));
                    }
                }
                catch(InterruptedException ie)
                {
                    //interrupted
                }
                
            }
        }
    }

    /**
     * Checks to see if this pipeline has closed, if so (and there is a fatal exception) it throws. 
     * @return boolean true if this pipeline is closed
     * @throws ErrorException
     */
    private boolean isClosed() throws ErrorException
    {
        // A plain close returns true. A close with a fatal exception throws that exception
        // instead.
        if(m_close.get())
        {
            if(null!= m_fatalException)
            {
                throw m_fatalException;
            }
            else
            {
                return true;
            }
        }
        return false;
    }
    
    public ErrorException receivedFatalExeption()
    {
        return m_fatalException;
    }
}
