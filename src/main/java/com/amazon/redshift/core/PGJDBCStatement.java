package com.amazon.redshift.core;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.dsi.dataengine.utilities.ExecutionResults.ExpectedResult;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGCoreUtils.TransactionVerb;
import com.amazon.redshift.dataengine.PGDataEngine;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

/**
 * A statement of a connection. It creates the data engine the host runs its queries through, and
 * keeps the messaging contexts its executors hand it, so that closing it closes their prepared
 * statements on the server.
 */
public class PGJDBCStatement implements IStatement
{
    /** Property id of the maximum number of rows. */
    public static final int MAX_ROWS = 2;
    /** Property id of the fetch size. */
    public static final int FETCH_SIZE = 6;

    private final PGJDBCConnection m_connection;
    private final boolean m_isCallable;
    private boolean m_hasReturnQuestionMark = false;
    private IWarningListener m_warningListener;
    private ExpectedResult m_expectedResult;
    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<>();
    private final Set<PGMessagingContext> m_contexts = Collections.synchronizedSet(new LinkedHashSet<>());

    public PGJDBCStatement(PGJDBCConnection connection, boolean isCallable)
    {
        m_connection = connection;
        m_isCallable = isCallable;
        setProperty(MAX_ROWS, new Variant(Variant.TYPE_INT32, 0));
        setProperty(FETCH_SIZE, new Variant(Variant.TYPE_INT32, 0));
    }

    /**
     * @return a data engine running this statement's queries on the connection
     */
    public PGDataEngine createDataEngine()
    {
        PGJDBCSettings settings = m_connection.getConnectionSettings();
        return new PGDataEngine(this, m_connection.getPostgresqlClient(), settings, getLog(),
            settings.m_socketTimeoutMS);
    }

    @Override
    public ILogger getLog()
    {
        return m_connection.getLog();
    }

    public boolean isCallableStatement()
    {
        return m_isCallable;
    }

    public void sethasReturnQuestionMark(boolean hasReturnQuestionMark)
    {
        m_hasReturnQuestionMark = hasReturnQuestionMark;
    }

    public boolean hasReturnQuestionMark()
    {
        return m_hasReturnQuestionMark;
    }

    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    public void setWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    /**
     * @return the kind of result the host's call allows, null for any
     */
    public ExpectedResult getExpectedResult()
    {
        return m_expectedResult;
    }

    public void setExpectedResult(ExpectedResult expectedResult)
    {
        m_expectedResult = expectedResult;
    }

    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    public void setProperty(int key, Variant value)
    {
        m_properties.put(key, value);
    }

    /**
     * Keeps the contexts an executor uses, to close them with the statement.
     */
    public void pushContexts(List<PGMessagingContext> contexts)
    {
        m_contexts.addAll(contexts);
    }

    public Lock getTransactionLock()
    {
        return m_connection.getTransactionLock();
    }

    public void notifyTransaction(TransactionVerb verb)
    {
        m_connection.notifyTransaction(verb);
    }

    /**
     * Closes the prepared statements of the contexts handed to this statement on the server.
     */
    public void close() throws ErrorException
    {
        synchronized (m_contexts)
        {
            for (PGMessagingContext context : m_contexts)
            {
                if (null != context.m_preparedStatementName)
                {
                    m_connection.getPostgresqlClient().closePreparedStatement(context, m_warningListener);
                }
            }
            m_contexts.clear();
        }
    }
}
