package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.dsi.exceptions.BadDefaultParamException;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract query executor is an abstract class implementation of the IQueryExecutor interface.  It provides
 * functionality independent of the type of execution.  It has a list of function that can be only be implemented
 * by the sub classes that rely on the type of execution, such as the batch query executor.
 */
abstract public class PGAbstractQueryExecutor implements IQueryExecutor, SocketCloseListener {

    /** The list of query contexts that this abstract executor contains */
    protected List<PGMessagingContext> m_contexts = new ArrayList<PGMessagingContext>();

    /** The index of the current executed statement batch, set to -1 if none are executed */
    protected int m_currentExecuteIndex = -1;

    /** True if the batch is direct, false if it is prepared */
    protected boolean m_isDirectExecute;

    /** The object that contains the results of the last executed statement and can be used to retrieve further results */
    protected PGExecutionResults m_results;

    /** The messaging client through which this batch is sent. */
    protected PGClient m_client;

    /** The logger to which events related to this QueryExecutor will be posted. */
    protected ILogger m_log;

    /** The statement through which the query contexts will be passed back */
    protected PGJDBCStatement m_statement;

    /** The fatal exception received from the closeConnection listener if any */
    protected ErrorException m_fatalException = null;

    /** The socket timeout specifying how long we can wait for a read */
    protected int m_socketTimeoutMS;

    /** shows if the application has requested batch row counts */
    protected boolean m_batchRowCountExpected = false;

    abstract protected int getParamCountForContext (PGMessagingContext context);

    /**
     * Cancels a non-batch query that is running on this query executor
     */
    @Override
    public void cancelExecute() throws ErrorException {
        // A socket-close notification leaves the executor unusable, so its stored exception is
        // rethrown before anything is sent to the server.
        LogUtilities.logFunctionEntrance(m_log);
        if (null != m_fatalException) {
            throw m_fatalException;
        }
        m_client.cancelQuery();
    }

    /**
     * This function doesn't do anything
     */
    @Override
    public void clearCancel() {
        LogUtilities.logFunctionEntrance(m_log);
    }

    /**
     * This function doesn't do anything
     */
    @Override
    public void clearPushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
    }

    /**
     * Closes the open portals of the contexts and stops listening for socket closes
     */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_log);
        // Each context is cleaned up the same way: close its portals for the current batch, then
        // stop receiving socket-close notifications.
        for (PGMessagingContext context : m_contexts) {
            for (int portalIx = 0; portalIx < context.getPortalCount(); ++portalIx) {
                // The last execution's portals take the last slots of the operations sent on the
                // context. For example, with 5 operations sent and 3 portals, slots 2, 3 and 4 are
                // closed.
                context.closeBatch(context.m_operationsExecuted - context.getPortalCount() + portalIx);
            }

            context.removeSocketCloseListener(this);
        }

        m_results = null;
    }

    /**
     * This function doesn't do anything
     */
    @Override
    public void finalizePushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
    }

    /**
     * Retrieves the results of the last batch
     */
    @Override
    public ExecutionResults getResults() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        if (null != m_fatalException) {
            throw m_fatalException;
        }

        // When there are no contexts, null is returned instead of an empty result set.
        if (null == m_contexts) {
            return null;
        }

        m_results = new PGExecutionResults(m_contexts, m_currentExecuteIndex, m_log, m_statement.getExpectedResult(), m_socketTimeoutMS,
                m_batchRowCountExpected);
        return m_results;
    }

    /**
     * This method is only called when the query has parameters.  It takes the object assigned the given integer in and
     * updates the message parameters for further execution.  It does the same for any subsequent message that use the
     * given parameter.
     */
    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> parameterMetadata) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        // Callable statements are left as they are
        if (!m_statement.isCallableStatement()) {
            // Set the parameter metadata
            boolean needsReprepare = false;
            boolean checkSameTypes = true;

            // On the first call there is nothing to compare against, so the given map becomes the
            // reference and a reprepare is always forced.
            if (null == m_setParameterMetadata) {
                needsReprepare = true;
                checkSameTypes = false;
                m_setParameterMetadata = parameterMetadata;
            }

            // If types changed for any parameter, we need to reprepare the statement
            TypeMetadata paramMetadata = null;
            int contextIx = 0;

            // Only parameters recorded as NUMERIC or DECIMAL by getMetadataForParameters are
            // checked here.
            for (Map.Entry<PGMessagingContext, List<Integer>> contextNumerics : m_numericParamIndxs.entrySet()) {
                PGMessagingContext context = contextNumerics.getKey();

                for (int numericParamIx : contextNumerics.getValue()) {
                    // Both maps are indexed by zero-based parameter position in the whole query,
                    // offset like the flat OID list, and must contain every recorded numeric index.
                    short type = parameterMetadata.get(contextIx + numericParamIx).getType();
                    short current = m_setParameterMetadata.get(contextIx + numericParamIx).getType();

                    // needsReprepare remains false, not updating anything
                    if (checkSameTypes && type == current) {
                        continue;
                    }

                    needsReprepare = true;
                    paramMetadata = parameterMetadata.get(contextIx + numericParamIx);
                    m_setParameterMetadata.put(contextIx + numericParamIx, paramMetadata);

                    int oid = PGDataTypeUtilities.SQLTypeToOid(paramMetadata.getType());
                    // m_parameterOIDs is one flat list for all contexts, so the position is offset
                    // by the parameter count of the contexts visited before this one.
                    m_parameterOIDs.set(contextIx + numericParamIx, oid);

                    try {
                        // Create the parameter with char sequence data type
                        // 1700 corresponds to the Numeric data type
                        if (1700 == oid) {
                            // Numeric parameters are bound with the varchar type, while
                            // m_parameterOIDs keeps the numeric OID set above.
                            oid = 1043; // 1043 corresponds to the varchar data type
                        }
                        context.m_parameterMetadata.set(numericParamIx, PGDataTypeUtilities.createParameter(oid, numericParamIx, context));
                    } catch (NumericOverflowException noe) {
                        LogUtilities.logFatal(noe, m_log);
                        throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), new String[]{noe.getMessage()}, noe);
                    }
                }

                // Advance the flat-list offset past this context's parameters.
                contextIx += context.m_parameterMetadata.size();
            }
            // Reprepare every context with the current parameter OIDs
            if (needsReprepare) {
                int paramOidIx = 0;
                int paramIx = 0;
                for (PGMessagingContext context : m_contexts) {
                    List<Integer> oids = null;
                    int contextParamCount = getParamCountForContext(context);

                    // A context without parameters is reprepared with a null OID list.
                    if (0 != contextParamCount) {
                        oids = new ArrayList<Integer>();

                        // paramOidIx is not reset per context, so it walks the flat OID list in
                        // m_contexts order.
                        for (paramIx = 0; paramIx < contextParamCount; ++paramIx, ++paramOidIx) {
                            oids.add(m_parameterOIDs.get(paramOidIx));
                        }
                    }

                    m_client.reprepareStatement(context, oids, m_statement.getWarningListener());
                }
            }
        }
    }

    /**
     * Does nothing
     */
    @Override
    public void pushParamData(int paramId, ParameterInputValue param) throws BadDefaultParamException, ErrorException {
        LogUtilities.logFunctionEntrance(m_log, paramId, param);
    }

    @Override
    public void socketClosed(ErrorException socketClosedException) {
        // Stored so that later calls to cancelExecute, getResults and execute fail with this
        // exception.
        this.m_fatalException = socketClosedException;
    }

    /** The map of messaging context to the numeric parameters in this Query */
    private Map<PGMessagingContext, List<Integer>> m_numericParamIndxs = new LinkedHashMap<PGMessagingContext, List<Integer>>();

    /** The array list of parameter OIDs */
    private List<Integer> m_parameterOIDs = new ArrayList<Integer>();

    /** The parameter metadata that was actually set */
    private Map<Integer, TypeMetadata> m_setParameterMetadata = null;

    /**
     * Assumes that the array list, fetched by getMetadataForParameters(),
     * has the metadata for the parameters in order.
     */
    protected List<ParameterMetadata> getMetadataForParameters(PGMessagingContext context) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        List<ParameterMetadata> retVal = new ArrayList<ParameterMetadata>();
        List<Integer> contextNumericIxs = m_numericParamIndxs.get(context);

        if (null == contextNumericIxs) {
            contextNumericIxs = new ArrayList<Integer>();
        }

        // Appends this context's OIDs to the flat list, so the order in which contexts are passed
        // here sets each context's offset.
        m_parameterOIDs.addAll(context.m_parameterOids);

        if (m_statement.isCallableStatement()) {
            // Find out the data type of return question mark
            int oidSQLType = PGDataTypeUtilities.oidToSQLType(context.getRowDescription(0).getFieldDescriptions()[0]
                    .getDataTypeObjectID());

            // Case 1: the statement has a return question mark
            if (m_statement.hasReturnQuestionMark()) {
                // The return value takes parameter number 1 and is reported as an OUTPUT
                // parameter.
                retVal.add(new PGParameterMetadata(1, ParameterType.OUTPUT, oidSQLType, context));
                // Input parameters metadata, shifted past the return parameter
                for (ParameterMetadata param : context.m_parameterMetadata) {
                    // Input parameters are renumbered one higher because the return parameter
                    // occupies number 1.
                    ParameterMetadata callableParam = new PGParameterMetadata(param.getParameterNumber() + 1, param.getParameterType(), param.getTypeMetadata().getType(), context);
                    int paramIx = param.getParameterNumber();

                    retVal.add(callableParam);

                    // The zero-based indexes of NUMERIC and DECIMAL parameters are recorded so
                    // they can be checked again in pushMappedParamTypes.
                    if (Types.NUMERIC == callableParam.getTypeMetadata().getType() || Types.DECIMAL == callableParam.getTypeMetadata().getType()) {
                        contextNumericIxs.add(paramIx - 1);
                    }
                }
            // Case 2: no return question mark
            } else {
                for (int index = 0; index < context.m_parameterMetadata.size(); index++) {
                    ParameterMetadata param = context.m_parameterMetadata.get(index);
                    ParameterMetadata callableParam = null;
                    int paramIx = param.getParameterNumber();

                    // Without a return question mark, the first placeholder acts as both input and
                    // output.
                    if (0 == index) {
                        // Return parameter metadata
                        callableParam = new PGParameterMetadata(paramIx + 1, ParameterType.INPUT_OUTPUT, param.getTypeMetadata().getType(), context);
                    } else {
                        // Input parameters metadata
                        callableParam = new PGParameterMetadata(paramIx + 1, param.getParameterType(), param.getTypeMetadata().getType(), context);
                    }

                    retVal.add(callableParam);

                    if (Types.NUMERIC == callableParam.getTypeMetadata().getType() || Types.DECIMAL == callableParam.getTypeMetadata().getType()) {
                        contextNumericIxs.add(paramIx - 1);
                    }
                }

                // With no placeholders at all, a single OUTPUT parameter is still reported for the
                // function's result.
                if (retVal.isEmpty()) {
                    // Handle special case that query contains only call, for example
                    // SELECT some_function();
                    retVal.add(new PGParameterMetadata(1, ParameterType.OUTPUT, oidSQLType, context));
                }
            }
        } else {
            for (int paramIx = 0; paramIx < context.m_parameterMetadata.size(); ++paramIx) {
                ParameterMetadata param = context.m_parameterMetadata.get(paramIx);
                int ix = param.getParameterNumber();

                if (Types.NUMERIC == param.getTypeMetadata().getType() || Types.DECIMAL == param.getTypeMetadata().getType()) {
                    contextNumericIxs.add(ix - 1);
                }
            }

            // For non-callable statements the context's own metadata list is returned rather than
            // a copy.
            retVal = context.m_parameterMetadata;
        }

        m_numericParamIndxs.put(context, contextNumericIxs);
        return retVal;
    }

}
