/*
 * Runs one SQL statement either as a server-prepared statement or as direct text. Without direct
 * execution, the constructor strips comments, rewrites parameter markers and records the
 * transaction verb. It then prepares the statement on the client and pushes the resulting
 * messaging context to the owning statement, and each execute binds parameter sets against that
 * context. With direct execution nothing is sent until execute, which sends the raw text on each
 * call and replaces the context list. Statements whose transaction verb is not NONE are sent while
 * holding the statement's transaction lock, and the statement is notified before the lock is
 * released.
 */
package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.exceptions.DefaultParamException;
import com.amazon.dsi.exceptions.ParamAlreadyPushedException;
import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.utils.ParseQueryUtils;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGCoreUtils.TransactionVerb;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;

/**
 * Query executor which handles single queries. PGBatchQueryExecutor is used
 * with multiple queries.
 */
public class PGQueryExecutor extends PGAbstractQueryExecutor
{
    /**
     * Holds the prepared context from the constructor, or in direct mode the context from the last
     * non-transaction execute; in direct mode it stays null until such an execute.
     */
    private PGMessagingContext m_messagingContext;
    /**
     * Text exactly as passed in; the direct path and getNumParams use it, not the formatted form
     * sent for preparing.
     */
    private String m_query;
    /**
     * Set only by the constructor in prepared mode; direct mode leaves it NONE and parses m_query
     * on each execute instead.
     */
    private TransactionVerb m_txVerb = PGCoreUtils.TransactionVerb.NONE;

    
    public PGQueryExecutor(String query, 
                           PGClient client,
                           ILogger log, 
                           boolean isDirectExecute,
                           PGJDBCStatement statement, int socketTimeoutMS) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, query, client);
        
        this.m_query = query;
        this.m_log = log;
        this.m_client = client;

        this.m_isDirectExecute = isDirectExecute;

        this.m_statement = statement;
        this.m_socketTimeoutMS = socketTimeoutMS;

        // Prepared mode only: the server-side prepare happens here, once, and every later execute
        // reuses this context.
        if(!isDirectExecute)
        {       
            // comment support
            query = ParseQueryUtils.parseCommentsOnSingleQuery(query);        
            // parsing
            ArrayList<Integer> parameterHints = new ArrayList<Integer>();
            // Fills parameterHints as a side effect while producing the text that is both parsed
            // for the verb and sent to prepareStatement.
            String updatedQueryString = PGCoreUtils.parameterQueryFormatter(query, parameterHints);
            m_txVerb = PGCoreUtils.parseTransactionVerb(updatedQueryString);
            
            m_messagingContext = this.m_client.prepareStatement(updatedQueryString,parameterHints,statement.getWarningListener(), false);
            // track the socket close event
            m_messagingContext.addSocketCloseListener(this);
            // The context is registered and pushed to the statement right after preparing, before
            // any execute runs.
            m_contexts.add(m_messagingContext);
            this.m_statement.pushContexts(m_contexts);
        }
    }
        
    /**
     * Executes prepared statement or a single direct query if not prepared.
     * 
     * @param executionContext
     *            - if applicable: prepared statement, parameter metadata and parameter values
     * @param warningListener
     *            - warning/error messages
     * @throws ErrorException
     *             - modified so any exceptions that occur are wrapped in this type
     */
    @Override
    public void execute(ExecutionContexts executionContext, IWarningListener warningListener)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, executionContext, warningListener);

        int rowFetchSize = 0;
        int maxRows = 0;
        if (null != m_fatalException)
        {
            // A fatal error already recorded on this executor fails every later execute before any
            // property is read or anything is sent.
            throw m_fatalException;
        }

        try
        {
            // fetch size property
            rowFetchSize = m_statement.getProperty(PGJDBCStatement.FETCH_SIZE).getInt();      
        }
        catch (Exception e)
        {
            // Property failures are wrapped with a message part naming which property failed, plus
            // the query.
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.PG_QUERY_EXE_GENERAL_ERR.name(),
                    new String[]{"Fetch size retrieval failed", m_query}, e);
        }

        try
        {
            // max rows property
            maxRows = m_statement.getProperty(PGJDBCStatement.MAX_ROWS).getInt();
        }
        catch (Exception e)
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.PG_QUERY_EXE_GENERAL_ERR.name(),
                    new String[]{"Max rows retrieval failed", m_query}, e);
        }

        // The index is advanced before execution. A failed execution keeps it too, since its
        // messages took their operation slots.
        ++m_currentExecuteIndex;
        if (m_isDirectExecute)
        {
            // Parsed from the raw text on every call, since direct mode keeps no verb from a
            // prepare.
            TransactionVerb txVerb = PGCoreUtils.parseTransactionVerb(m_query);
            
            if(TransactionVerb.NONE != txVerb)
            {
                // The lock covers both the send and notifyTransaction, and finally releases it
                // even if the send throws.
                Lock txLock = m_statement.getTransactionLock();
                
                txLock.lock();
                try
                {
                    // The context list is replaced by a single-element list holding only this
                    // send's context; m_messagingContext is left unchanged on this path.
                    m_contexts = Collections.singletonList(m_client.directExecuteImmediately(m_query, m_statement.getWarningListener()));
                    m_statement.notifyTransaction(txVerb);
                } finally 
                {
                    txLock.unlock();
                }
            }
            else
            {
                // Fetch size and max rows are applied only on this non-transaction direct path.
                m_messagingContext = m_client.directExecute(m_query, rowFetchSize,maxRows, m_statement.getWarningListener(), false);
                // The results are those of this execution's context alone.
                m_contexts.clear();
                m_contexts.add(m_messagingContext);
            }
            
            // Pushed after each direct send so the statement holds the contexts of the latest
            // execution.
            this.m_statement.pushContexts(m_contexts);
            
            // track the socket close event
            for(PGMessagingContext context:m_contexts)
            {
                // Direct contexts are created per execute rather than in the constructor, so each
                // new one is given the listener here.
                context.addSocketCloseListener(this);
            }
            
        }
        else
        {
            try
            {
                int paramMetaSize = executionContext.getMetadata().size();
                // A callable statement written with a return placeholder sends one value fewer
                // than its metadata lists, for example 3 metadata entries give 2 bound values.
                if (m_statement.isCallableStatement() && m_statement.hasReturnQuestionMark()) paramMetaSize--;
                
                executePreparedStatement(m_messagingContext, executionContext, rowFetchSize, maxRows, paramMetaSize, m_txVerb);
            }
            catch (Exception ex)
            {
                // ErrorExceptions pass through unchanged; any other exception becomes a
                // prepare-execute error that keeps the original as its cause.
                if (ex instanceof ErrorException)
                {
                    throw (ErrorException) ex;
                }
                ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                        PGJDBCMessageKey.PG_PREPARE_EXECUTE_ERR.name(), ex.getMessage());
                ee.initCause(ex);
                throw ee;
            }
        }
    }
    
    /**
     * @param messagingContext
     * @param executionContext
     * @param rowFetchSize
     * @param maxRows
     * @param paramMetaSize
     * @param txVerb
     * @throws InboundErrorMessage
     * @throws ErrorException
     * @throws ParamAlreadyPushedException
     * @throws DefaultParamException
     */
    protected void executePreparedStatement(PGMessagingContext messagingContext,
                                            ExecutionContexts executionContext,
                                            int rowFetchSize, int maxRows, int paramMetaSize, TransactionVerb txVerb)
            throws InboundErrorMessage, ErrorException, ParamAlreadyPushedException,
            DefaultParamException
    {
        // Parameter sets are converted only when the count is non-zero; otherwise the prepared
        // statement is sent with no values.
        if (0 != paramMetaSize)
        {
            ArrayList<byte[][]> valLists = new ArrayList<byte[][]>();
            Iterator<ExecutionContext> iterExec = executionContext.contextIterator();
            
            while (iterExec.hasNext())
            {
                // Sized from paramMetaSize, not from the inputs: input i goes to slot i as UTF-8
                // bytes, so more inputs than slots throws ArrayIndexOutOfBoundsException and fewer
                // leave trailing null slots.
                byte[][] array = new byte[paramMetaSize][];
                ExecutionContext execContext = iterExec.next();

                for (int i = 0; i < execContext.getInputs().size(); i++)
                {
                    ParameterInputValue val = execContext.getInputs().get(i);
                    array[i] = PGDataTypeUtilities.toUTF8ByteArray(val.getData());
                }
                valLists.add(array);
            }

            // A single parameter set is sent as one execution; otherwise every set goes in one
            // batch keyed by the current execute index, for example 3 sets of 2 values become a
            // 3-by-2 array of byte arrays.
            if (1 == valLists.size())
            {
                m_client.executePreparedStatement(messagingContext,maxRows,valLists.get(0));
            }
            else
            {
                // Copies the sets into a plain array in the order the iterator produced them.
                byte[][][] batches = new byte[valLists.size()][][];
                for (int i = 0; i < batches.length; ++i)
                {
                    batches[i] = valLists.get(i);
                }
                m_client.executePreparedStatementBatch(messagingContext, maxRows, m_currentExecuteIndex,batches);
            }
        }
        else
        {
            // Only this parameterless path takes the transaction lock.
            if (TransactionVerb.NONE != txVerb)
            {
                Lock txLock = m_statement.getTransactionLock();
                
                txLock.lock();
                try
                {
                    m_client.executePreparedStatement(messagingContext,maxRows,null);
                    // Batch slot 0 is closed while the lock is still held, before the statement is
                    // notified of the transaction change.
                    messagingContext.closeBatch(0);                    
                    m_statement.notifyTransaction(txVerb);
                } finally 
                {
                    txLock.unlock();
                }
            }
            else
            {
                m_client.executePreparedStatement(messagingContext,maxRows,null);
            }             
     }
    }
    
    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // Parameter metadata comes from m_messagingContext, so in direct mode it reflects
        // whichever context that field last held.
        return (ArrayList<ParameterMetadata>)getMetadataForParameters(m_messagingContext);
    }

    @Override
    public int getNumParams() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // Counted from the stored text rather than from server metadata, so direct mode, which
        // prepares nothing, still gets a count.
        return PGCoreUtils.parameterCounter(m_query);
    }
    
    @Override
    protected int getParamCountForContext(PGMessagingContext currentContext)
    {
        // Uses the parameter metadata held on the given context, which getNumParams does not
        // consult.
        return currentContext.m_parameterMetadata.size();
    }
}
