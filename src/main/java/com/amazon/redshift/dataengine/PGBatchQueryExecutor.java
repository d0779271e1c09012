package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * An implementation of the IQueryExecutor interface that supports batching queries that will be executed serially.
 */
public class PGBatchQueryExecutor extends PGAbstractQueryExecutor {

    /** Counts the number of parameters for each query in this batch */
    private Map<PGMessagingContext, Integer> m_parameterCountPerQuery = new LinkedHashMap<PGMessagingContext, Integer>();

    /** The list of queries to be batched at once */
    private List<String> m_queries;

    /** The list of transaction commands */
    private List<PGCoreUtils.TransactionVerb> m_txCommands;

    /**
     * @param queries The list of queries to batch and execute, or prepare.
     * @param client The target messaging client through which to execute the batched queries
     * @param logger The logger to which events related to creating this executor will be posted
     * @param direct True if the queries are part of a direct batch, false if this is a prepared batch
     * @param preparedStatement The prepared statement through which the query contexts will be passed back
     * @param getDataTimeoutMS The socket timeout for reads
     * @param batchRowCountExpected True if the application has requested batch row counts
     */
    public PGBatchQueryExecutor(List<String> queries,
                                PGClient client,
                                ILogger logger,
                                boolean direct,
                                PGJDBCStatement preparedStatement,
                                int getDataTimeoutMS,
                                boolean batchRowCountExpected) throws ErrorException {
        // Initialize state
        LogUtilities.logFunctionEntrance(logger, queries, client);

        m_queries = queries;
        m_log = logger;
        m_isDirectExecute = direct;
        m_client = client;
        m_statement = preparedStatement;
        m_socketTimeoutMS = getDataTimeoutMS;

        m_contexts = new ArrayList<PGMessagingContext>();

        m_batchRowCountExpected = batchRowCountExpected;

        // Determine which of the queries are transaction commands
        PGCoreUtils.TransactionVerb txCommand = null;
        // One verb is recorded per query, including NONE, so that execute can walk this list in
        // step with m_queries.
        List<PGCoreUtils.TransactionVerb> transactionCommands = new ArrayList<PGCoreUtils.TransactionVerb>(queries.size());

        for (String currentQuery : queries) {
            // Does the query contain a transaction command?
            txCommand = PGCoreUtils.parseTransactionVerb(currentQuery);
            if (PGCoreUtils.TransactionVerb.NONE != txCommand) {
                // m_txCommands stays null unless at least one query is a transaction command. That
                // null is what lets execute skip the transaction lock.
                m_txCommands = transactionCommands;
            }

            transactionCommands.add(txCommand);
        }

        // Set up prepared statements that will be used during execution
        if (!m_isDirectExecute) {
            List<Integer> parameterHints;

            for (String currentQuery : queries) {
                // The type hints of the query's parameters, sent with the Parse
                parameterHints = new ArrayList<Integer>();
                // Rewrites the query's parameter markers and fills parameterHints with a hint each.
                currentQuery = PGCoreUtils.parameterQueryFormatter(currentQuery, parameterHints);

                // Save the parameterized query and parameter hints for later execution
                PGMessagingContext context
                        = m_client.prepareStatement(currentQuery, parameterHints, m_statement.getWarningListener(),
                        (queries.size() > 1));

                context.addSocketCloseListener(this);
                m_contexts.add(context);
            }

            // For prepared batches the contexts are known here and are pushed to the statement
            // before any execution.
            m_statement.pushContexts(m_contexts);
        }
    }

    /**
     * Executes the queries of the batch, either directly or as prepared statements bound to the
     * parameter values of the given execution contexts.
     */
    @Override
    public void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, contexts, warningListener);

        if (null != m_fatalException) {
            throw m_fatalException;
        }

        int fetchSize = 0; // default
        int maxRows = 0;

        try{
            // The max rows property supplies the limit. If it cannot be read, the error lists every
            // query in the batch.
            maxRows = m_statement.getProperty(PGJDBCStatement.MAX_ROWS).getInt();
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();

            for (int ii = 0; ii < m_queries.size(); ++ii) {
                builder.append(m_queries.get(ii));

                if (ii < m_queries.size() - 1) {
                    builder.append(", ");
                }
            }

            throw PGJDBCDriver.s_PostgreSQLMessages
                    .createGeneralException(PGJDBCMessageKey.PG_QUERY_EXE_GENERAL_ERR.name(),
                            new String[]{"Max rows retrieval failed", builder.toString()}, e);
        }

        // The index is advanced before sending. A failed execution keeps it too, since its
        // messages took their operation slots.
        ++m_currentExecuteIndex;

        try{
            int paramCount = contexts.getMetadata().size();

            if (m_statement.isCallableStatement() && m_statement.hasReturnQuestionMark()) {
                // A return question mark is not an input value, so it does not count as a
                // parameter to bind.
                --paramCount;
            }

            Map<PGMessagingContext, byte[][]> currContextParams = new HashMap<PGMessagingContext, byte[][]>(m_contexts.size());

            if (0 != paramCount) {
                // Convert the parameterized query set to a map of byte array lists keyed on the PGMessagingContext
                for (Iterator<ExecutionContext> iterator = contexts.contextIterator(); iterator.hasNext();) {
                    ExecutionContext executionContext = iterator.next();
                    int paramIx = 0;

                    for (int queryParamCount : m_parameterCountPerQuery.values()) {
                        byte[][] inputValues = new byte[queryParamCount][];
                        PGMessagingContext context = null;
                        int i = 0;

                        // The input-count bound stops this loop early when an execution context
                        // supplies fewer inputs than the queries expect.
                        for (i = 0; i < queryParamCount && paramIx < executionContext.getInputs().size(); ++i, ++paramIx) {
                            ParameterInputValue param = executionContext.getInputs().get(paramIx);
                            inputValues[i] = PGDataTypeUtilities.toUTF8ByteArray(param.getData());

                            if (null == context) {
                                // The target context is taken from the metadata of the first input
                                // bound for this query.
                                context = ((PGParameterMetadata) param.getMetadata()).getContext();
                            }
                        }

                        currContextParams.put(context, inputValues);
                    }
                }
            }

            Iterator<PGCoreUtils.TransactionVerb> txCommand = null;
            Lock lock = null;

            if (null != m_txCommands) {
                txCommand = m_txCommands.iterator();
                lock = m_statement.getTransactionLock();
                // The statement's transaction lock is held for the whole batch only when it
                // contains a transaction command. The finally block releases it.
                lock.lock();
            }

            try {
                PGCoreUtils.TransactionVerb verb = PGCoreUtils.TransactionVerb.NONE;

                for (int queryIx = 0; queryIx < m_queries.size(); ++queryIx) {
                    if (null != txCommand) {
                        verb = txCommand.next();
                    }

                    PGMessagingContext context = null;
                    //Execute the entire query

                    if (m_isDirectExecute) {
                        // Direct execution creates a new context per query on every call, and
                        // the results are those of this call's contexts alone.
                        if (0 == queryIx) {
                            m_contexts.clear();
                        }
                        context = m_client.directExecute(m_queries.get(queryIx), fetchSize, maxRows, m_statement.getWarningListener(), true);
                        m_contexts.add(context);
                    } else {
                        context = m_contexts.get(queryIx);
                        int currParamCount = m_parameterCountPerQuery.get(context);
                        List<byte[][]> currParams = new ArrayList<byte[][]>();
                        currParams.add(currContextParams.get(context));

                        // ONLY binds and executes portions that require parameters
                        if (0 != currParamCount) {
                            if (1 == currParams.size()) {
                                m_client.executePreparedStatement(context, maxRows, currParams.get(0));
                            } else {
                                byte[][][] inputValueSets = new byte[currParamCount][][];

                                for (int ii = 0; ii < inputValueSets.length; ++ii) {
                                    inputValueSets[ii] = currParams.get(ii);
                                }

                                m_client.executePreparedStatementBatch(context, maxRows, m_currentExecuteIndex, inputValueSets);
                            }
                            // Parameterized queries skip the transaction-verb handling below.
                            continue;
                        } else {
                            // No parameters
                            m_client.executePreparedStatement(context, maxRows, null);
                        }
                    }

                    // Close the portal of a transaction statement and notify the statement
                    if (PGCoreUtils.TransactionVerb.NONE != verb) {
                        // A transaction command's result is closed right away through portal 0.
                        context.closeBatch(0);

                        // Notify the statement that we have finished a transaction
                        // That way, the statement can do state checks for transaction control commands
                        m_statement.notifyTransaction(verb);
                    }
                }
            } finally {
                if (null != lock) {
                    lock.unlock();
                }
            }
        } catch (Exception ex) {
            if (ex instanceof ErrorException) {
                throw (ErrorException) ex;
            } else {
                ErrorException newException = PGJDBCDriver.s_PostgreSQLMessages
                        .createGeneralException(PGJDBCMessageKey.PG_PREPARE_EXECUTE_ERR.name(), ex.getMessage());
                newException.initCause(ex);

                throw newException;
            }
        }

        // Need to inform statement about the query contexts being used for this batch
        m_statement.pushContexts(m_contexts);

        // The listener is added after every execution so that contexts created by direct execution
        // are covered.
        for (PGMessagingContext context : m_contexts) {
            context.addSocketCloseListener(this);
        }
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        ArrayList<ParameterMetadata> retList = new ArrayList<ParameterMetadata>();

        List<ParameterMetadata> queryParams = null;

        for (PGMessagingContext context : m_contexts) {
            queryParams = getMetadataForParameters(context);
            // The recorded count drives input splitting in execute and getParamCountForContext.
            // This method must run before either of them is used for a context.
            m_parameterCountPerQuery.put(context, queryParams.size());
            retList.addAll(queryParams);
        }

        return retList;
    }

    @Override
    public int getNumParams() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        // The parameters of every query in the batch are counted.
        int parameterCount = 0;
        for (String query : m_queries) {
            parameterCount += PGCoreUtils.parameterCounter(query);
        }
        return parameterCount;
    }

    @Override
    protected int getParamCountForContext(PGMessagingContext context) {
        // Unboxing fails if getMetadataForParameters() has not yet recorded this context.
        return m_parameterCountPerQuery.get(context);
    }
}
