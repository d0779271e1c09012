package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.impl.DSIErrorResult;
import com.amazon.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.amazon.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.OperationMetadataImpl;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for the results of a query execution
 * 
 *  
 */
public class PGExecutionResults extends ExecutionResults
{
    private final ILogger m_log;
    
    /**
     * Constructor - aggregate the results
     * 
     * @param engineContexts
     *            The messaging contexts holding the responses from the server.
     * @param index
     *            The execution index; the results are located by each context's count of the
     *            operations sent on it.
     * @param log
     *            The logger passed from the QueryExecutor.
     * @param expectedResult
     *            The kind of result the caller expects.
     * @param socketTimeoutMS
     *            The timeout used when peeking at the next message.
     * @param batchRowCountExpected
     *            When false, resulting row counts are summed into a single row count.
     */
    public PGExecutionResults(
            List<PGMessagingContext> engineContexts,
            int index,
            ILogger log,
            ExpectedResult expectedResult,
            int socketTimeoutMS,
            boolean batchRowCountExpected
            ) throws ErrorException
    {
        m_log = log;
        List<ExecutionResult> results = null;
        try
        {
            for (PGMessagingContext context : engineContexts)
            {
                try
                {
                    // A context with no portals is still treated as one execution, so it always
                    // yields one result.
                    int execCount = context.getPortalCount();
                    
                    if(0 == execCount)
                    {
                        execCount = 1;
                    }
                    
                    for (int i = 0; i < execCount; i++)
                    {
                        boolean bResultAdded = false;

                        OperationMetadataImpl operationMeta = null;
                        
                        // Results are addressed per portal within the last execution, whose slots
                        // follow those of every operation sent before it on the context. For
                        // example, 5 operations sent of which the last 3 are this execution's
                        // portals reads slots 2, 3 and 4. Before any execution the value is -1,
                        // which is mapped to slot 0 below.
                        int execIndex = i + context.m_operationsExecuted - execCount;
                        if (-1 == execIndex)
                        {
                            execIndex = 0;
                        }
                        
                        // Every branch below sets the flag, so without an exception this loop body
                        // runs exactly once per portal.
                        while (!bResultAdded)
                        {
                            try
                            {
                                // Peek at the next message to be received. If and only if the next
                                // message is an error message, we'll read it.
                                if ((context.m_totalMessageCount > context.m_currentMessageIndex)
                                        && context.peekNextMessage(socketTimeoutMS) instanceof ErrorResponse)
                                {
                                    context.getErrorResponse(execIndex);
                                }
                                    
                                // Metadata is always read from slot 0, while the row count and
                                // result set use execIndex, which also raise the execution's error.
                                operationMeta = (OperationMetadataImpl) context.getOperationMetadata(0, false);

                                // consume the ReadyForQuery of a prepared statement if not yet received
                                if (context.m_isPreparedStatement && null == operationMeta.m_readyForQueryFromPipelineForPrepare) 
                                        context.getReadyForQuery(0,true);

                                if (null != operationMeta.m_noData)
                                {   
                                    context.getCommandCompleteMessage(execIndex);
                                    // Without batch row counts, row counts are collected in a list
                                    // and added only as one summed result in the finally block.
                                    // With them, each count is added as its own result.
                                    if (!batchRowCountExpected)
                                    {
                                        if (null == results)
                                        {
                                            results = new ArrayList<ExecutionResult>();
                                        }
                                        results.add(buildRowCount(expectedResult,context,execIndex));
                                        bResultAdded = true;
                                    }
                                    else
                                    {                                    
                                        // Multi-result processing needs to occur.
                                        addExecutionResult(buildRowCount(expectedResult,context,execIndex));
                                        bResultAdded = true;
                                    }
                                }
                                else if ((null != operationMeta.m_rowDescription)
                                        && (operationMeta.m_rowDescription.getNumberOfFields() > 0))
                                {
                                    // Multi-result processing needs to occur.
                                    addExecutionResult(buildResultSet(expectedResult,context,execIndex));
                                    bResultAdded = true;
                                }
                                else
                                {

                                    // Consume CommandComplete message
                                    context.getCommandCompleteMessage(execIndex);
                                    
                                    if (!batchRowCountExpected)
                                    {
                                        if (null == results)
                                        {
                                            results = new ArrayList<ExecutionResult>();
                                        }
                                        results.add(buildRowCount(expectedResult,context,execIndex));
                                        bResultAdded = true;
                                    }
                                    else
                                    {                                    
                                        // Multi-result processing needs to occur.
                                        addExecutionResult(buildRowCount(expectedResult,context,execIndex));
                                        bResultAdded = true;
                                    }
                                }
                            }
                            catch (ErrorException ex)
                            {
                                // Need to add a result and return. Otherwise only an exception will
                                // be returned to the caller.
                                DSIErrorResult err = new DSIErrorResult(ex);
                                // The error is recorded as a result before being rethrown, so the
                                // caller sees it among the results and not only as an exception.
                                // The flag is false when a row count was expected or the statement
                                // returned no data, and true otherwise.
                                if ((expectedResult == ExpectedResult.SingleRowCount) || ((null != operationMeta) && (null != operationMeta.m_noData)))
                                {
                                    addExecutionResult(new ExecutionResult(err, false));
                                }
                                else
                                {
                                    addExecutionResult(new ExecutionResult(err, true));
                                }
                                throw ex;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // A fatal error recorded on the context takes precedence over the exception
                    // that was caught. Other non-ErrorException failures are wrapped as a general
                    // connection error, keeping the original as the cause.
                    ErrorException fatalException = context.receivedFatalExeption();
                    if (null != fatalException)
                    {
                        throw fatalException;
                    }
                    else if (e instanceof ErrorException)
                    {
                        throw (ErrorException) e;
                    }
                    else
                    {
                        ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                                PGJDBCMessageKey.CONN_GENERAL_ERR.name());
                        ee.initCause(e);
                        throw ee;
                    }
                }
            }
        }
        finally
        {
            // This runs even when an exception is propagating, so counts collected before a
            // failure are still summed and added. Only PGRowCountResult entries count; error
            // results are skipped. For example, counts 3, 0 and 5 give 8.
            if (!batchRowCountExpected && (null != results))
            {
                // Batches support the ability to sum all of the execution results. This is the
                // only
                // time where the sum of execution results will consist of all the row counts
                long totalRowCount = 0;
                for (ExecutionResult execResult : results)
                {
                    if (execResult.getResult() instanceof PGRowCountResult)
                    {
                        totalRowCount += ((PGRowCountResult) execResult.getResult()).getRowCount();
                    }
                }
                addExecutionResult(new ExecutionResult(new DSISimpleRowCountResult(totalRowCount)));
            }
        }
    }


    private ExecutionResult buildResultSet(ExpectedResult expectedResult,                                
                                           PGMessagingContext context,
                                           int execIndex)
    {
        // A null expectedResult means no expectation, so the actual result set is returned.
        if(null != expectedResult)
        {
            if (ExpectedResult.SingleRowCount == expectedResult)
            {
                // A result set where only a row count is allowed becomes an error result, not an
                // exception.
                return new ExecutionResult(new DSIErrorResult(PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                        JDBCMessageKey.NO_ROWCOUNT_GENERATED.name(),context.m_query,ExceptionType.DEFAULT)), false);
            }
        }

        PGResultSet resultSet = new PGResultSet(context, execIndex, m_log);
        return new ExecutionResult(resultSet);
    }


    private ExecutionResult buildRowCount(ExpectedResult expectedResult,                                
                                          PGMessagingContext context,
                                          int execIndex)
    {
        if(null != expectedResult)
        {
            // A row count where a result set is required becomes an error result, not an
            // exception.
            if (ExpectedResult.SingleResult == expectedResult)
            {
                return new ExecutionResult(new DSIErrorResult(PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                        JDBCMessageKey.NO_RESULTSET_GENERATED.name(),context.m_query,ExceptionType.DEFAULT)), true);
            }
        }
     
        PGRowCountResult rowCount = new PGRowCountResult(context, execIndex, m_log);
        return new ExecutionResult(rowCount);
    }
}
