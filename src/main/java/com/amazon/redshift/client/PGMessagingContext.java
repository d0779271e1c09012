/*
 * Reads backend protocol messages from a socket channel and files each one in the metadata of an
 * operation in a pipeline of queued operations. The pipeline base class passes each message to
 * handleMessage. handleMessage records rows, completions, notices and errors under the operation
 * at m_currentOperationInPipeline, and moves that counter on when the operation ends. Callers ask
 * for results by operation index. The getters either read metadata already filed or pull more
 * messages through doMoveToNextClass until the counter passes their index. An error stored for an
 * operation is raised when its metadata is next fetched with error handling on, after the error's
 * ReadyForQuery has been read. sync writes Flush and Sync to bring the connection back to a ready
 * state.
 */
package com.amazon.redshift.client;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.jdbc.communications.InboundMessagesContainer;
import com.amazon.jdbc.communications.InboundMessagesPipeline;
import com.amazon.jdbc.communications.channels.AbstractMessagesSocketChannel;
import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.jdbc.communications.interfaces.IOperationMetadata;
import com.amazon.redshift.client.messages.OperationMetadataImpl;
import com.amazon.redshift.client.messages.inbound.Authentication;
import com.amazon.redshift.client.messages.inbound.BindComplete;
import com.amazon.redshift.client.messages.inbound.CloseComplete;
import com.amazon.redshift.client.messages.inbound.CommandComplete;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.redshift.client.messages.inbound.EmptyQueryResponse;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.client.messages.inbound.NoData;
import com.amazon.redshift.client.messages.inbound.NoticeResponse;
import com.amazon.redshift.client.messages.inbound.ParameterDescription;
import com.amazon.redshift.client.messages.inbound.ReadyForQuery;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.client.messages.outbound.Flush;
import com.amazon.redshift.client.messages.outbound.Sync;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

public class PGMessagingContext extends InboundMessagesPipeline implements PGConstants
{
    private Authentication m_authentication; 
    /** Operations sent on this context; the last execution's take the last slots counted. */
    public int m_operationsExecuted = 0;
    /**
     * Index of the operation that handleMessage files messages under. ErrorResponse,
     * CommandComplete, CloseComplete and EmptyQueryResponse each add one to it, and the wait loops
     * compare a requested index against it.
     */
    public int m_currentOperationInPipeline = 0;
    /**
     * The operation that the reader thread files arriving messages under, null once the last one has
     * ended. It is the operation at m_currentOperationInPipeline when every message has been read.
     */
    OperationMetadataImpl m_receivingOperation = null;
    /** The container the reader thread files this pipeline's first messages in, until the reader leaves it. */
    volatile InboundMessagesContainer m_firstContainer = null;
    public List<ParameterMetadata> m_parameterMetadata = null;
    public List<Integer> m_parameterOids = null;
    public short[] m_columnTypes = null;
    public boolean m_isCanceled = false;
    public DataRow m_currentDataRow = null;
    private List<byte[]> m_portalNames = null;
    public byte[] m_preparedStatementName = null;
    /**
     * Set by every handled message except ReadyForQuery. The ReadyForQuery branch reads it to tell
     * a prepare's ReadyForQuery apart from a query's.
     */
    public boolean m_hasResults = false;
    public boolean m_isPreparedStatement = false;
    /**
     * The Flush and Sync pair, built on the first call to sync and reused on later calls.
     */
    private AbstractOutboundMessage[] m_outboundMessagesFlushSync;
    private AbstractMessagesSocketChannel m_channel = null;
    public int m_maxRow = 0, m_fetchSize=0;
    protected IPGLogger m_log = null;
    private IWarningListener m_statementWarningListener;
    
    /**
     * Creates a messaging context for the given channel.
     */
    public PGMessagingContext(
		final AbstractMessagesSocketChannel channel, 
		final int nRowMode, int nMaxRow, final IPGLogger log, 
		final IWarningListener warningListener, 
		final IWarningListener statementWarningListener)
    {
        super(nRowMode, log, warningListener);
        m_log = log;
        m_channel = channel;
        m_parameterMetadata = new ArrayList<ParameterMetadata>();
        m_parameterOids = new ArrayList<Integer>();
        m_statementWarningListener = statementWarningListener;
        // The row mode given to the base pipeline is also kept here as the fetch size.
        m_fetchSize = nRowMode;
        m_maxRow = nMaxRow;
    }
    
    /**
     * Post-message-receive override to process incoming messages OUTSIDE
     * a thread that is pulling messages from the socket.
     * 
     * @param inboundMessage IInboundMessage instance.
     * @return always true.
     */
    protected boolean handleMessage(IInboundMessage inboundMessage) throws ErrorException
    {
        boolean valid = true;

	// A null message changes no state, and the method still returns true.
	if (null != inboundMessage)
	{   
	   if (inboundMessage instanceof DataRow)
	   {
	       m_hasResults = true;
	       m_currentDataRow = (DataRow) inboundMessage;
	   }
	   else  if (inboundMessage instanceof InboundErrorMessage)
	   {
		   /*
		    * Close the operation, resync, and throw this error message
		    * back to the caller.
		    */
		   m_hasResults = true;
		   { 
			   // The operation is marked closed before the pipeline's current operation is closed.
			   // Anyone waiting in doMoveToNextClass on this index then stops instead of waiting
			   // for more messages.
			   OperationMetadataImpl pOpMetaData = 
			      (OperationMetadataImpl)getOperationMetadata(m_currentOperationInPipeline);
			   if (null != pOpMetaData)
			   {
			       pOpMetaData.m_openOperation.set(false);
			   }
			   closeCurrentOperation();
			   // Flush and Sync are sent before the throw, so the connection is already being
			   // brought back to ready when the caller receives the error.
			   sync();
		   }
		   throw (InboundErrorMessage)inboundMessage;
	   }
	   else if (inboundMessage instanceof NoticeResponse)
	   {
               m_hasResults = true;
	       handleErrorResponse((NoticeResponse)inboundMessage);
	   }
	   else if (inboundMessage instanceof Authentication)
	   {
               m_hasResults = true;
	       m_authentication = (Authentication) inboundMessage;
	   }
	   else if (inboundMessage instanceof ErrorResponse)
	   {
               m_hasResults = true;
               ErrorResponse errResponse = (ErrorResponse) inboundMessage;
               // A FATAL response is not stored on the operation, so a later getOperationMetadata
               // call does not raise it again. Every severity still goes to handleErrorResponse
               // below.
               if (errResponse.getTranslateSeverity() != 
                   ErrorResponse.Severity.FATAL)
               {
                   ((OperationMetadataImpl)getOperationMetadata(m_currentOperationInPipeline))
                       .m_errorResponse = errResponse;
               }
	       // The error ends the operation, so the counter moves on before handleErrorResponse can
	       // throw. This lets loops that wait for this index see the counter pass it.
	       m_currentOperationInPipeline++;
	        
	       handleErrorResponse(errResponse);
	   }
	   else if (inboundMessage instanceof CommandComplete)
	   {
               m_hasResults = true;
                OperationMetadataImpl opMetaData = 
	           ((OperationMetadataImpl)getOperationMetadata(m_currentOperationInPipeline));
               // The command tag is kept, and the operation is marked closed, so
               // getCommandCompleteMessage can answer from the metadata without reading further.
               opMetaData.m_commandCompleteFromPipeline = (CommandComplete)inboundMessage;
               opMetaData.m_openOperation.set(false);
	       m_currentOperationInPipeline++;
	   }
	   else if (inboundMessage instanceof CloseComplete)
	   {
               m_hasResults = true;
	       OperationMetadataImpl pOpMetaData = 
	           (OperationMetadataImpl)getOperationMetadata(m_currentOperationInPipeline);
               pOpMetaData.m_openOperation.set(false);
               // A CloseComplete also counts as a finished operation in getCommandCompleteMessage,
               // even though no CommandComplete is stored.
               pOpMetaData.m_closeCompleteFromPipeline = true;
	       m_currentOperationInPipeline++;
	   }
	   else if (inboundMessage instanceof EmptyQueryResponse)
	   {
               m_hasResults = true;
	       ((OperationMetadataImpl)getOperationMetadata(m_currentOperationInPipeline)).m_emptyQueryResponse = (EmptyQueryResponse)inboundMessage;
	       m_currentOperationInPipeline++;
	   }
	   else if (inboundMessage instanceof ReadyForQuery)
	   {
		// ReadyForQuery arrives after the operation has ended and the counter has moved past it,
		// so it is filed under the previous index. For example, after CommandComplete for
		// operation 0 the counter is 1, and this reads metadata 0. Passing false keeps a stored
		// error from being raised while messages are still being read.
		OperationMetadataImpl pOpMetaData = 
		    (OperationMetadataImpl)getOperationMetadata(m_currentOperationInPipeline > 0 ? m_currentOperationInPipeline - 1: 0, false);
		// For a prepared statement, the first ReadyForQuery that arrives before any other message
		// has set m_hasResults is kept as the prepare's. Every later one is kept as the query's.
		if ((m_isPreparedStatement) && (!m_hasResults) && (null == pOpMetaData.m_readyForQueryFromPipelineForPrepare))
		{
		    pOpMetaData.m_readyForQueryFromPipelineForPrepare = (ReadyForQuery)inboundMessage;
		}
		else
		{
		    pOpMetaData.m_readyForQueryFromPipelineForQuery = (ReadyForQuery)inboundMessage;
		}
	   }
	}
            
	return (valid);
    }
    
    private void handleErrorResponse(ErrorResponse errResponse) throws ErrorException
    {
	if (m_log.isEnabled())
	{
	    LogUtilities.logDebug(errResponse.toString(), m_log);
	}
	// FATAL, PANIC and ERROR always throw. WARNING goes to the statement listener first, then to
	// the connection listener, and throws when neither is set. NOTICE, LOG, INFO and DEBUG are
	// posted the same way, or dropped when no listener is set.
	switch (errResponse.getTranslateSeverity()) 
        {
        case FATAL:
        case PANIC:
        case ERROR:
        {
            throw errResponse.toErrorException();
        }
        case WARNING:
        {
            if (null != m_statementWarningListener)
            {
                m_statementWarningListener.postWarning(errResponse.toWarning());
            }
            else if (null != m_warningListener)
            {
                    m_warningListener.postWarning(errResponse.toWarning());
            }
            else
            {
                    throw errResponse.toErrorException();
            }
            break;
        }
        case NOTICE:
        case LOG:
        case INFO:
        case DEBUG:
        {
            if (null != m_statementWarningListener)
            {
                m_statementWarningListener.postWarning(errResponse.toWarning());
            }
            else if (null != m_warningListener)
            {
                    m_warningListener.postWarning(errResponse.toWarning());
            }
            break;
        }
        default:
        {
            break;
        }
        }
    }
    
    /**
     * Returns Authentication for a particular operation given index. 
     *
     * @param nOperationIndex Index in the pipeline 
     * @return Instance of Authentication
     */
    public Authentication getAuthentication(int nOperationIndex) throws ErrorException
    {
        // Cleared first, so a value left from an earlier call is not returned. The result is null
        // unless handleMessage saw an Authentication during this call.
        m_authentication = null;
        getNextMessageOfClass(Authentication.class, nOperationIndex);
        return (m_authentication);
    }

    /**
     * Returns Row Description for a particular operation given index. 
     *
     * @param nOperationIndex Index in the pipeline 
     * @return Instance of RowDescription
     */
    public RowDescription getRowDescription(int nOperationIndex) throws ErrorException
    {
        RowDescription currentRowDescription = null;
        // Fetching metadata with error handling on may throw an error that is stored for this
        // operation.
        OperationMetadataImpl pOpMetaData = (OperationMetadataImpl)getOperationMetadata(nOperationIndex);
        if (null != pOpMetaData && null != pOpMetaData.m_rowDescription)
        {
            currentRowDescription = pOpMetaData.m_rowDescription;
        }
        else 
        {
            // When the requested operation has no description, the one recorded for operation 0 is
            // returned instead. The result is null when neither has one.
            pOpMetaData = (OperationMetadataImpl)getOperationMetadata(0);
            if (null != pOpMetaData)
            {
                currentRowDescription = pOpMetaData.m_rowDescription;
            }
        }
        return (currentRowDescription);
    }

    /**
     * Returns No Data for a particular operation given index. 
     *
     * @param nOperationIndex Index in the pipeline 
     * @return Instance of NoData 
     */
    public NoData getNoData(int nOperationIndex) throws ErrorException
    {
        NoData currentNoData = null;
        OperationMetadataImpl pOpMetaData = (OperationMetadataImpl)getOperationMetadata(nOperationIndex);
        if (null != pOpMetaData)
        {
            currentNoData = pOpMetaData.m_noData;
        }
        return (currentNoData);
    }

    /**
     * Returns Bind Complete for a particular operation given index. 
     *
     * @param nOperationIndex Index in the pipeline 
     * @return Instance of BindComplete 
     */
    public BindComplete getBindComplete(int nOperationIndex) throws ErrorException
    {
        BindComplete bindComplete = null;
        OperationMetadataImpl pOpMetaData = (OperationMetadataImpl)getOperationMetadata(nOperationIndex);
        if (null != pOpMetaData)
        {
            bindComplete = pOpMetaData.m_bindComplete;
        }
        return (bindComplete);
    }
    
    /**
     * Returns Parameter Description populated for the very first operation 
     * i.e index 0. 
     *
     * @return Instance of  ParameterDescription
     */
    public ParameterDescription getParameterDescription() throws ErrorException
    {
        ParameterDescription parameterDescription = null;
        // Only operation 0 is read here, whatever operations follow it in the pipeline.
        OperationMetadataImpl pOpMetaData = (OperationMetadataImpl)getOperationMetadata(0);
        if (null != pOpMetaData)
        {
            parameterDescription = pOpMetaData.m_parameterDescription;
        }
        return (parameterDescription); 
    }

    public boolean doMoveToNextRow(int nOperationIndex) throws ErrorException
    {
    	// Returns true when another DataRow for the operation was read. handleMessage then keeps
    	// that row in m_currentDataRow.
    	return doMoveToNextClass(DataRow.class, nOperationIndex);
    }
    
    public CommandComplete getCommandCompleteMessage(int nOperationIndex) throws ErrorException
    {
        OperationMetadataImpl pOpMetaData = (OperationMetadataImpl)getOperationMetadata(nOperationIndex);
        // Reads more messages only when neither CommandComplete nor CloseComplete has been
        // recorded for the operation, or when it has no metadata yet.
        if (null == pOpMetaData ||	
	    (null != pOpMetaData && null == pOpMetaData.m_commandCompleteFromPipeline 
		    && !pOpMetaData.m_closeCompleteFromPipeline))
        {
        	if (!doMoveToNextClass(CommandComplete.class, nOperationIndex))
		{
		    LogUtilities.logFatal("PGMessagingContext.getCommandCompleteMessage():" + nOperationIndex + ":" + "Ops", m_log);
		}
		if (null == pOpMetaData)
		{
		    // The metadata may only exist once messages for this index have been read, so it is
		    // fetched again.
		    pOpMetaData = (OperationMetadataImpl)getOperationMetadata(nOperationIndex);
		}
        }
        if (null != pOpMetaData)
        {
            // Reads on with no target class until the counter passes this index or the operation
            // closes. The result can be null when the operation ended with CloseComplete.
            doMoveToNextClass(null, nOperationIndex);
            return (pOpMetaData.m_commandCompleteFromPipeline);
        }
        LogUtilities.logFatal("PGMessagingContext.getCommandCompleteMessage():" + nOperationIndex + ":" + "Ops", m_log);
        return null;
    }

    public boolean getErrorResponse(int nOperationIndex) throws ErrorException
    {
        return doMoveToNextClass(ErrorResponse.class, nOperationIndex);
    }

    public boolean getReadyForQuery(int nOperationIndex, boolean checkOpenOperation) throws ErrorException
    {
        // Passing false for checkOpenOperation makes the wait depend on the pipeline as a whole
        // instead of one operation's open flag.
        return doMoveToNextClass(ReadyForQuery.class, nOperationIndex, checkOpenOperation);
    }

    public boolean doMoveToNextClass(Class messageClass, int nOperationIndex) throws ErrorException
    {
	return doMoveToNextClass(messageClass, nOperationIndex, true);
    }

    public boolean doMoveToNextClass(Class messageClass, int nOperationIndex, boolean bCheckOpenOperation) throws ErrorException
    {
    	boolean ret = false;
        OperationMetadataImpl pOpMetaData = null;
        // Pulls messages one at a time, so that none of a later operation is taken, until the
        // pipeline counter passes nOperationIndex. It returns true only
        // when a message of the class was found while the target operation is current or earlier.
        // It returns false once the operation, or the pipeline when no metadata is checked, is no
        // longer open, or the context is closed.
        while (nOperationIndex >= m_currentOperationInPipeline)
        {
            if (getNextMessageOfClass(messageClass, TIMEOUT_MS_WAIT) && nOperationIndex <= m_currentOperationInPipeline)
            {
                ret = true;
                break;
            }
            if (bCheckOpenOperation)
            {
		// ReadyForQuery is filed under the operation before it, so that operation's open flag
		// decides the wait. For example, index 2 checks operation 1.
		if (messageClass == ReadyForQuery.class)
		{
		    pOpMetaData = (OperationMetadataImpl)getOperationMetadata(nOperationIndex > 0 ? nOperationIndex - 1: 0);
		}
		else
		{
		    pOpMetaData = (OperationMetadataImpl)getOperationMetadata(nOperationIndex);
		}
            }
            // When no metadata was fetched, either because the check is off or because none
            // exists, the pipeline-wide hasOpenOperation decides instead.
            if (((null != pOpMetaData) ? !pOpMetaData.m_openOperation.get() : !hasOpenOperation()) || m_close.get())
            {
                ret = false;
                break;
            }
        }
        return (ret);
    }

    public void addPortalName(byte[] portalName)
    {
        if (null == m_portalNames)
        {
            m_portalNames = new ArrayList<byte[]>();
        }
        // Names are kept in call order. getPortalName takes the position in that order, so one
        // name per operation keeps the position equal to the operation index.
        m_portalNames.add(portalName);
    }

    public void checkErrorResponse(int nOperationIndex) throws ErrorException
    {
        getNextMessageOfClass(ErrorResponse.class, nOperationIndex);
    }

    public void clearPortalNames()
    {
        // Either branch leaves an empty list, so getPortalCount returns 0 afterwards.
        if (null == m_portalNames)
        {
            m_portalNames = new ArrayList<byte[]>();
        }
        else
        {
            m_portalNames.clear();
        }
    }

    public byte[] getPortalName(int nOperationIndex)
    {
        // An index at or past the count returns null rather than throwing.
        if (null != m_portalNames && nOperationIndex < m_portalNames.size())
        {
            return m_portalNames.get(nOperationIndex);
        }
        return null;
    }

    public int getPortalCount()
    {
        int count = 0;
        if (null != m_portalNames)
        {
            count = m_portalNames.size();
        }
        return count;
    }

    public void closeBatch(int nOperationIndex)
    {
        try
        {
            // Reading through to the operation's CommandComplete uses up its remaining messages.
            // Errors are logged and not passed on.
            if (null == getCommandCompleteMessage(nOperationIndex))
            {
                LogUtilities.logFatal("PGMessagingContext.closeBatch():" + nOperationIndex + ":" + "CC", m_log);
            }
        }
        catch(ErrorException e)
        {
            LogUtilities.logFatal(e, m_log);
        }
    }

	public IOperationMetadata getOperationMetadata(int nOperationIndex) throws ErrorException
	{
		return getOperationMetadata(nOperationIndex, true);
	}

	public IOperationMetadata getOperationMetadata(int nOperationIndex, boolean bHandleError) throws ErrorException
	{
		OperationMetadataImpl pOpMetaData = (OperationMetadataImpl)super.getOperationMetadata(nOperationIndex);
		// A stored error is raised only when bHandleError is true. The ReadyForQuery that follows
		// the error is read first, so it is not left unread on the connection.
		if (null != pOpMetaData && null != pOpMetaData.m_errorResponse && bHandleError)
		{
		    getReadyForQuery(nOperationIndex, false);
		    handleErrorResponse(pOpMetaData.m_errorResponse);
		    // handleErrorResponse throws for ERROR and the more severe levels, so this point is
		    // reached only for lower severities. m_syncSent limits the sync to one per operation.
		    if (!pOpMetaData.m_syncSent.get())
		    {
			pOpMetaData.m_syncSent.set(true);
			sync();
		    }
		}
	    return pOpMetaData;
	}

	private void sync() throws ErrorException
	{
		// The two messages are built once and written together, so the server replies with one
		// ReadyForQuery.
		if (null == m_outboundMessagesFlushSync )
		{
	        m_outboundMessagesFlushSync = new AbstractOutboundMessage[2];
	        m_outboundMessagesFlushSync[0] = new Flush(m_log);
	        m_outboundMessagesFlushSync[1] = new Sync(m_log);
		}
        // Send Flush and Sync together and wait for ReadyForQuery
        PGMessagingContext pgMsgCtx = new PGMessagingContext(m_channel, m_nRowMode, 0, m_log, null, null);
        pgMsgCtx.openCurrentOperation();
        // Nothing is written, and nothing is waited for, when there is no channel or its socket is
        // not connected.
        if ((null != m_channel)  && m_channel.getSocketChannel().isConnected())
        {
	        m_channel.write(pgMsgCtx, m_outboundMessagesFlushSync);
		    pgMsgCtx.getReadyForQuery(0, false);
        }
	}
}
