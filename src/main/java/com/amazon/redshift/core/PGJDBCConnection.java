package com.amazon.redshift.core;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.core.PGCoreUtils.TransactionVerb;
import com.amazon.support.exceptions.ErrorException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A connection to a PostgreSQL server: it logs in with its settings when created and hands out
 * statements.
 */
public class PGJDBCConnection implements IConnection
{
    private final PGJDBCSettings m_settings;
    private final IPGLogger m_log;
    private final PGClient m_client;
    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<>();
    /** Held while a transaction statement runs and its effect is recorded. */
    private final Lock m_transactionLock = new ReentrantLock();
    private volatile boolean m_inTransaction = false;

    /**
     * Connects and logs in.
     */
    public PGJDBCConnection(PGJDBCSettings settings, IPGLogger log) throws ErrorException
    {
        m_settings = settings;
        m_log = log;
        settings.m_validate = PGJDBCSettings.AuthMech.VERIFY_CA == settings.m_authMech
            || PGJDBCSettings.AuthMech.VERIFY_FULL == settings.m_authMech;
        m_client = new PGClient(settings, log, null);
    }

    public PGClient getPostgresqlClient()
    {
        return m_client;
    }

    public PGJDBCSettings getConnectionSettings()
    {
        return m_settings;
    }

    public IPGLogger getLog()
    {
        return m_log;
    }

    @Override
    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    @Override
    public void setProperty(int key, Variant value)
    {
        m_properties.put(key, value);
    }

    /**
     * @param isCallable true for a statement of JDBC call escapes
     */
    public PGJDBCStatement createStatement(boolean isCallable)
    {
        return new PGJDBCStatement(this, isCallable);
    }

    Lock getTransactionLock()
    {
        return m_transactionLock;
    }

    /**
     * Records what a transaction statement that has run did to the session.
     */
    void notifyTransaction(TransactionVerb verb)
    {
        if (TransactionVerb.BEGIN == verb)
        {
            m_inTransaction = true;
        }
        else if (TransactionVerb.COMMIT == verb || TransactionVerb.ROLLBACK == verb)
        {
            m_inTransaction = false;
        }
    }

    /**
     * @return true between a BEGIN and the COMMIT or ROLLBACK that ends it
     */
    public boolean isInTransaction()
    {
        return m_inTransaction;
    }

    /**
     * Ends the session.
     */
    public void close()
    {
        m_client.closeSession();
    }
}
