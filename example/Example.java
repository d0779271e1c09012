/*
 * Runs one SQL statement from the command line against a Redshift server and prints what comes
 * back. The arguments fill a settings object, which opens a connection; that connection gives a
 * statement, the statement gives a data engine, and the engine prepares the SQL. After one
 * execution, each result is printed: result sets row by row, row counts as a number, and anything
 * else as an error message. The executor, statement and connection are closed in the reverse of
 * the order they were created.
 */
import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.interfaces.IRowCountResult;
import com.amazon.dsi.dataengine.impl.DSIErrorResult;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.core.PGLogger;
import com.amazon.redshift.dataengine.PGDataEngine;
import com.amazon.support.LogLevel;

import java.util.ArrayList;

/**
 * Does the host's part: settings in, a connection, a statement and its data engine, the SQL executed
 * directly, each result's rows or row count out.
 * Arguments: host port database user password|- sql
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        PGJDBCSettings settings = new PGJDBCSettings();
        settings.m_host = args[0];
        settings.m_port = Integer.parseInt(args[1]);
        settings.m_Schema = args[2];
        settings.m_username = args[3];
        // A lone "-" stands for no password, so null is passed instead of the text.
        settings.m_password = "-".equals(args[4]) ? null : args[4];
        // The logger is set to OFF, so the driver logs nothing while the example runs.
        PGJDBCConnection connection = new PGJDBCConnection(settings, new PGLogger(LogLevel.OFF));
        PGJDBCStatement statement = connection.createStatement(false);
        PGDataEngine engine = statement.createDataEngine();
        engine.setDirectExecute();
        IQueryExecutor executor = engine.prepare(args[5]);
        // The list of contexts is empty, so no parameter values are bound for this run.
        executor.execute(new ExecutionContexts(new ArrayList<>()), null);
        for (ExecutionResult result : executor.getResults())
        {
            Object value = result.getResult();
            if (value instanceof IResultSet)
            {
                IResultSet rows = (IResultSet) value;
                while (rows.moveToNextRow())
                {
                    StringBuilder line = new StringBuilder();
                    // This loop has no upper bound, because the column count is not looked up. It
                    // ends when getData throws past the last column: with three columns, indices 0
                    // to 2 are appended and index 3 breaks out.
                    for (int column = 0; ; column++)
                    {
                        // Each column gets a new wrapper, so no value carries over from the
                        // previous column.
                        DataWrapper data = new DataWrapper();
                        try
                        {
                            rows.getData(column, 0, -1, data);
                        }
                        catch (ArrayIndexOutOfBoundsException endOfRow)
                        {
                            break;
                        }
                        // A separator goes only before the second and later columns, so a row
                        // prints as "a | b | c".
                        line.append(0 == column ? "" : " | ").append(data.getObject());
                    }
                    System.out.println(line);
                }
            }
            else if (value instanceof IRowCountResult)
            {
                System.out.println(((IRowCountResult) value).getRowCount() + " row(s)");
            }
            else
            {
                // Any result that is neither rows nor a row count is cast to an error result here.
                System.out.println("error: " + ((DSIErrorResult) value).getError().getMessage());
            }
        }
        executor.close();
        statement.close();
        connection.close();
    }
}
