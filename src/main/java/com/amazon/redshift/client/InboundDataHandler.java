package com.amazon.redshift.client;

import com.amazon.jdbc.communications.InboundMessagesContainer;
import com.amazon.jdbc.communications.InboundMessagesPipeline;
import com.amazon.jdbc.communications.exceptions.MessageBoundarySyncronizationLostException;
import com.amazon.jdbc.communications.interfaces.AbstractInboundDataHandler;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.redshift.client.messages.OperationMetadataImpl;
import com.amazon.redshift.client.messages.inbound.Authentication;
import com.amazon.redshift.client.messages.inbound.BindComplete;
import com.amazon.redshift.client.messages.inbound.CloseComplete;
import com.amazon.redshift.client.messages.inbound.CommandComplete;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.redshift.client.messages.inbound.EmptyQueryResponse;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.client.messages.inbound.NoData;
import com.amazon.redshift.client.messages.inbound.NoticeResponse;
import com.amazon.redshift.client.messages.inbound.ParameterDescription;
import com.amazon.redshift.client.messages.inbound.ReadyForQuery;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Parses the PostgreSQL messages out of the bytes the reader thread receives and files them with the
 * current pipeline. Rows, command and close completions, empty query responses, errors, notices,
 * authentication requests and ReadyForQuery go into the pipeline's containers; descriptions and bind
 * completions are stored on the operation that receives them. Each completion, error, empty query
 * response or suspended portal ends an operation (the close of a portal whose execution has ended
 * ends none), and the next message opens the next one. ReadyForQuery ends the pipeline's turn.
 */
public class InboundDataHandler extends AbstractInboundDataHandler
{
    /** The session's key data, sent once at login. */
    public KeyData m_keyData;
    /** The connection's warning listener, for notices no pipeline waits for. */
    private IWarningListener m_warningListener;
    /** The last FATAL error the server sent; the server closes the connection after it. */
    private volatile ErrorException m_fatalError;
    /** Received bytes not yet parsed, kept until their message is complete. */
    private ByteBuffer m_pending = ByteBuffer.allocate(8192);

    public InboundDataHandler(IPGLogger log, int nRowMode, int filterLevel)
    {
        super(log, nRowMode, filterLevel);
        // Writers add pipelines while the reader thread takes them.
        m_pipelines = Collections.synchronizedList(m_pipelines);
    }

    public void registerWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    /**
     * @return the last FATAL error the server sent, or null
     */
    public ErrorException getFatalError()
    {
        return m_fatalError;
    }

    /**
     * Queues the pipeline. One that reads through a queue of containers is handed the container its
     * first messages go to, so that a reader can wait on it with a time-out before anything arrives.
     */
    @Override
    public void addPipeline(InboundMessagesPipeline pipeline)
    {
        if (pipeline instanceof PGMessagingContext && 0 == pipeline.getNRowMode())
        {
            InboundMessagesContainer container = new InboundMessagesContainer(0);
            container.setInQueue();
            ((PGMessagingContext) pipeline).m_firstContainer =
                pipeline.m_messageContainers.offer(container) ? container : null;
        }
        // A queued turn keeps the pipeline's operation open, whatever an earlier turn's ReadyForQuery does.
        synchronized (m_pipelines)
        {
            super.addPipeline(pipeline);
            if (null != pipeline)
            {
                pipeline.openCurrentOperation();
            }
        }
    }

    @Override
    public boolean isOpenOperation()
    {
        return (null != m_currentPipeline && m_currentPipeline.hasOpenOperation()) || !m_pipelines.isEmpty();
    }

    @Override
    public void handle(ByteBuffer buffer) throws MessageBoundarySyncronizationLostException, ErrorException
    {
        if (m_pending.remaining() < buffer.remaining())
        {
            ByteBuffer larger = ByteBuffer.allocate(Math.max(2 * m_pending.capacity(),
                m_pending.position() + buffer.remaining()));
            m_pending.flip();
            m_pending = larger.put(m_pending);
        }
        m_pending.put(buffer);
        m_pending.flip();
        try
        {
            while (5 <= m_pending.remaining())
            {
                int start = m_pending.position();
                char type = (char) m_pending.get();
                int length = m_pending.getInt();
                if (4 > length)
                {
                    throw new MessageBoundarySyncronizationLostException(
                        "Invalid length " + length + " of message '" + type + "'.");
                }
                if (m_pending.remaining() < length - 4)
                {
                    m_pending.position(start);
                    break;
                }
                ByteBuffer body = m_pending.slice();
                body.limit(length - 4);
                m_pending.position(m_pending.position() + length - 4);
                handleMessage(type, body, length);
            }
        }
        finally
        {
            m_pending.compact();
        }
    }

    private void handleMessage(char type, ByteBuffer body, int length)
        throws MessageBoundarySyncronizationLostException
    {
        switch (type)
        {
            case 'S': // ParameterStatus
            case '1': // ParseComplete
            case 'A': // NotificationResponse
                break;
            case 'K':
                m_keyData = new KeyData(body);
                break;
            case 'R':
                deliver(new Authentication(body), false);
                break;
            case 'D':
                deliver(new DataRow(body), false);
                break;
            case 'C':
                deliver(new CommandComplete(body), true);
                break;
            case 's': // PortalSuspended
                // The execution stops at its row limit and ends like a closed portal's.
                deliver(new CloseComplete(), true);
                break;
            case '3':
                // The close of a portal whose execution already ended ends no operation of its own.
                if (!validateCurrentPipeline() || 0 == m_currentPipeline.getOperationMetadataSize()
                    || null != ((PGMessagingContext) m_currentPipeline).m_receivingOperation)
                {
                    deliver(new CloseComplete(), true);
                }
                break;
            case 'I':
                deliver(new EmptyQueryResponse(), true);
                break;
            case 'E':
            {
                ErrorResponse error = new ErrorResponse(body, length, m_log);
                if (ErrorResponse.Severity.FATAL == error.getTranslateSeverity())
                {
                    m_fatalError = error.toErrorException();
                }
                deliver(error, true);
                break;
            }
            case 'N':
            {
                NoticeResponse notice = new NoticeResponse(body, length, m_log);
                if (notice.getTranslateSeverity().ordinal() > m_filterLevel)
                {
                    break;
                }
                if (!validateCurrentPipeline())
                {
                    if (null != m_warningListener)
                    {
                        m_warningListener.postWarning(notice.toWarning());
                    }
                    break;
                }
                deliver(notice, false);
                break;
            }
            case 'Z':
                if (deliver(new ReadyForQuery(), false))
                {
                    synchronized (m_pipelines)
                    {
                        if (!m_pipelines.contains(m_currentPipeline))
                        {
                            closeOperation();
                        }
                    }
                    removeCurrentPipeline();
                }
                break;
            case '2':
            case 't':
            case 'T':
            case 'n':
            {
                if (!validateCurrentPipeline())
                {
                    break;
                }
                PGMessagingContext context = (PGMessagingContext) m_currentPipeline;
                OperationMetadataImpl operation = (null != context.m_receivingOperation)
                    ? context.m_receivingOperation : new OperationMetadataImpl();
                if ('2' == type)
                {
                    operation.m_bindComplete = new BindComplete();
                }
                else if ('t' == type)
                {
                    operation.m_parameterDescription = new ParameterDescription(body);
                }
                else if ('T' == type)
                {
                    operation.m_rowDescription = new RowDescription(body);
                }
                else
                {
                    operation.m_noData = new NoData();
                }
                // The operation is handed over once its description is stored, so no reader sees it
                // without.
                openOperation(context, operation);
                break;
            }
            default:
                throw new MessageBoundarySyncronizationLostException("Unknown message type '" + type + "'.");
        }
    }

    /**
     * Files the message with the current pipeline, in the operation open for it.
     *
     * @param endsOperation true if the message ends the operation
     * @return false if no pipeline waits for messages
     */
    private boolean deliver(IInboundMessage message, boolean endsOperation)
    {
        if (!validateCurrentPipeline())
        {
            LogUtilities.logDebug("No pipeline for message " + message, m_log);
            return false;
        }
        PGMessagingContext context = (PGMessagingContext) m_currentPipeline;
        if (null == context.m_receivingOperation)
        {
            openOperation(context, new OperationMetadataImpl());
        }
        InboundMessagesContainer first = context.m_firstContainer;
        if (null != first && first.add(message))
        {
            context.m_totalMessageCount++;
        }
        else
        {
            // The reader found the first container empty and left it: the next containers follow it.
            context.m_firstContainer = null;
            // Only rows wait for room in a bounded container.
            addToPipeline(message, !(message instanceof DataRow));
        }
        if (endsOperation)
        {
            context.m_receivingOperation = null;
        }
        return true;
    }

    private static void openOperation(PGMessagingContext context, OperationMetadataImpl operation)
    {
        if (operation != context.m_receivingOperation)
        {
            context.m_receivingOperation = operation;
            context.addOperationMetadata(operation);
        }
    }
}
