package com.amazon.redshift;

import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.interfaces.IRowCountResult;
import com.amazon.dsi.dataengine.impl.DSIErrorResult;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.core.PGLogger;
import com.amazon.redshift.dataengine.PGDataEngine;
import com.amazon.support.LogLevel;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Connects to the test server that .ci/setup-postgres sets up, and does the host's part of running
 * statements: results come back as lists (rows as lists of values, row counts as Longs, error
 * results as their ErrorException).
 */
public final class TestSupport
{
    public static final String HOST = System.getProperty("pg.host", "localhost");
    public static final int PORT = Integer.getInteger("pg.port", 5432);
    public static final String CERT = System.getProperty("pg.cert", "/tmp/pg-test-server.crt");
    public static final String DATABASE = "jdbc_test";
    /** Trust login, superuser. */
    public static final String TRUST_USER = "jdbc_trust";

    private TestSupport()
    {
    }

    public static PGJDBCSettings settings(String user, String password)
    {
        PGJDBCSettings settings = new PGJDBCSettings();
        settings.m_host = HOST;
        settings.m_port = PORT;
        settings.m_Schema = DATABASE;
        settings.m_username = user;
        settings.m_password = password;
        return settings;
    }

    public static PGJDBCConnection connect(PGJDBCSettings settings) throws ErrorException
    {
        return new PGJDBCConnection(settings, new PGLogger(LogLevel.OFF));
    }

    public static PGJDBCConnection connect() throws ErrorException
    {
        return connect(settings(TRUST_USER, null));
    }

    /**
     * Executes the text directly on a new data engine of the statement and reads every result.
     */
    public static List<Object> direct(PGJDBCStatement statement, String sql) throws ErrorException
    {
        PGDataEngine engine = statement.createDataEngine();
        engine.setDirectExecute();
        IQueryExecutor executor = engine.prepare(sql);
        try
        {
            executor.execute(contexts(new ArrayList<>()), null);
            return results(executor);
        }
        finally
        {
            executor.close();
        }
    }

    /**
     * The only row of the only result of the text.
     */
    public static List<Object> row(PGJDBCStatement statement, String sql) throws ErrorException
    {
        List<?> rows = (List<?>) direct(statement, sql).get(0);
        return (List<Object>) rows.get(0);
    }

    /**
     * Execution contexts holding one parameter set per values array, each value bound as text
     * (null for NULL) with the metadata at its position.
     */
    public static ExecutionContexts contexts(List<ParameterMetadata> metadata, String[]... sets)
    {
        ExecutionContexts contexts = new ExecutionContexts(metadata);
        for (String[] set : sets)
        {
            List<ParameterInputValue> inputs = new ArrayList<>();
            for (int i = 0; i < set.length; i++)
            {
                DataWrapper data = new DataWrapper();
                if (null == set[i])
                {
                    data.setNull(java.sql.Types.VARCHAR);
                }
                else
                {
                    data.setVarChar(set[i]);
                }
                inputs.add(new ParameterInputValue(metadata.get(i), data));
            }
            contexts.addContext(new ExecutionContext(inputs));
        }
        return contexts;
    }

    /**
     * Reads the executor's results: a result set as its rows, a row count as a Long, an error
     * result as its exception.
     */
    public static List<Object> results(IQueryExecutor executor) throws ErrorException
    {
        List<Object> results = new ArrayList<>();
        for (ExecutionResult result : executor.getResults())
        {
            Object value = result.getResult();
            if (value instanceof IResultSet)
            {
                results.add(rows((IResultSet) value));
            }
            else if (value instanceof IRowCountResult)
            {
                results.add(((IRowCountResult) value).getRowCount());
            }
            else
            {
                results.add(((DSIErrorResult) value).getError());
            }
        }
        return results;
    }

    /**
     * The rows of the result set, each a list of its column values.
     */
    public static List<List<Object>> rows(IResultSet resultSet) throws ErrorException
    {
        List<List<Object>> rows = new ArrayList<>();
        while (resultSet.moveToNextRow())
        {
            List<Object> row = new ArrayList<>();
            for (int column = 0; ; column++)
            {
                DataWrapper data = new DataWrapper();
                try
                {
                    resultSet.getData(column, 0, -1, data);
                }
                catch (ArrayIndexOutOfBoundsException endOfRow)
                {
                    break;
                }
                row.add(data.getObject());
            }
            rows.add(row);
        }
        return rows;
    }

    public static List<Object> list(Object... values)
    {
        return Arrays.asList(values);
    }
}
