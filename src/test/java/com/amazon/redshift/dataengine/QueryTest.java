/*
 * Each test gets at least one new connection through statement, which records it so that
 * closeConnections closes them all afterwards; m_statement is on the first one. The helper
 * prepared prepares SQL with one parameter set, runs it, gathers the results and always closes the
 * executor. value picks the first column of the first row of the first result. batch and
 * directExecutor use the data engine's direct execution mode; batch runs a list of statements
 * together. whenSleeping starts a thread on a second connection that polls pg_stat_activity until
 * the first connection's backend sleeps in pg_sleep. Then it runs an action such as a cancel or
 * terminate, so failures can be caused while a query is running. Results are nested lists: counts
 * and rows for each statement or parameter set, or an ErrorException object when the result has
 * the wrong kind.
 */
package com.amazon.redshift.dataengine;

import static com.amazon.redshift.TestSupport.direct;
import static com.amazon.redshift.TestSupport.list;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.dsi.core.utilities.Variant;
import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.utilities.ExecutionResults.ExpectedResult;
import com.amazon.redshift.TestSupport;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.support.exceptions.ErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Queries through the data engine against the test server: typed values, row counts, texts of
 * several statements, batches, transactions, blocking rows, errors and notices, cancel, lost
 * connections and closing executors.
 */
public class QueryTest
{
    /**
     * 23 rows is not a multiple of the fetch size 7 or the row modes 5 and 7 used below: 23 =
     * 3*7+2 = 4*5+3. So the last block is always a partial one.
     */
    private static final String SELECT_23 = "select g from generate_series(1, 23) g";

    /**
     * Index 0 is always m_statement's connection, and later connections follow in the order the
     * test opens them.
     */
    private final List<PGJDBCConnection> m_connections = new ArrayList<>();
    private PGJDBCStatement m_statement;

    @Before
    public void open() throws ErrorException
    {
        m_statement = statement(settings());
    }

    @After
    public void closeConnections()
    {
        m_connections.forEach(PGJDBCConnection::close);
    }

    private static PGJDBCSettings settings()
    {
        return TestSupport.settings(TestSupport.TRUST_USER, null);
    }

    /**
     * A statement of a new connection, closed after the test.
     */
    private PGJDBCStatement statement(PGJDBCSettings settings) throws ErrorException
    {
        // The connection is recorded before its statement is made, so it is closed even if the
        // test then fails.
        PGJDBCConnection connection = TestSupport.connect(settings);
        m_connections.add(connection);
        return connection.createStatement(false);
    }

    /**
     * The results of the query run prepared with one parameter set.
     */
    private static List<Object> prepared(PGJDBCStatement statement, String sql, String... values) throws ErrorException
    {
        IQueryExecutor executor = statement.createDataEngine().prepare(sql);
        try
        {
            executor.execute(TestSupport.contexts(executor.getMetadataForParameters(), values), null);
            return TestSupport.results(executor);
        }
        finally
        {
            // Closing in finally releases the executor even when execution or reading the results
            // throws.
            executor.close();
        }
    }

    private static Object value(PGJDBCStatement statement, String sql, String... values) throws ErrorException
    {
        // The first result, then its first row, then that row's first column.
        return ((List<?>) ((List<?>) prepared(statement, sql, values).get(0)).get(0)).get(0);
    }

    private static List<Object> batch(PGJDBCStatement statement, boolean direct, String... queries) throws ErrorException
    {
        PGDataEngine engine = statement.createDataEngine();
        if (direct)
        {
            // Direct execution must be chosen on the engine before prepareBatch, which builds the
            // executor in that mode.
            engine.setDirectExecute();
        }
        IQueryExecutor executor = engine.prepareBatch(Arrays.asList(queries));
        try
        {
            // Batches have no parameters, so the contexts are built from the metadata alone.
            executor.execute(TestSupport.contexts(executor.getMetadataForParameters()), null);
            return TestSupport.results(executor);
        }
        finally
        {
            executor.close();
        }
    }

    private static IQueryExecutor directExecutor(PGJDBCStatement statement, String sql) throws ErrorException
    {
        PGDataEngine engine = statement.createDataEngine();
        engine.setDirectExecute();
        // Unlike prepared and batch, this executor is returned open, so callers can run it several
        // times and must close it themselves.
        return engine.prepare(sql);
    }

    private static List<List<Long>> series(int count)
    {
        // Rows [1] to [count] as Long values, the form the engine gives for int columns. series(3)
        // is [[1], [2], [3]].
        List<List<Long>> rows = new ArrayList<>();
        for (long g = 1; g <= count; g++)
        {
            rows.add(Arrays.asList(g));
        }
        return rows;
    }

    /**
     * Starts a task, in another thread, that waits until the statement's backend sleeps in
     * pg_sleep and then runs the action (with the watcher statement and the backend pid).
     */
    private FutureTask<Object> whenSleeping(PGJDBCStatement statement, Action action) throws ErrorException
    {
        // Read before the watcher starts, over the same connection whose backend will later sleep.
        String pid = value(statement, "select pg_backend_pid()").toString();
        // A separate connection is needed because the statement's own connection is busy while its
        // query sleeps.
        PGJDBCStatement watcher = statement(settings());
        FutureTask<Object> task = new FutureTask<>(() ->
        {
            // Polls every 20 ms, passing the pid as a string parameter, until the backend shows
            // the PgSleep wait event. Only then is the action sure to hit a running query.
            while (0L == (Long) value(watcher,
                "select count(*) from pg_stat_activity where pid = ? and wait_event = 'PgSleep'", pid))
            {
                Thread.sleep(20);
            }
            action.run(watcher, pid);
            return null;
        });
        // The caller later calls get on the returned task, which waits for the action and throws
        // again anything it threw.
        new Thread(task).start();
        return task;
    }

    private interface Action
    {
        void run(PGJDBCStatement watcher, String pid) throws Exception;
    }

    @Test(timeout = 60000)
    public void valuesAreTypedFromTheirOids() throws Exception
    {
        // With a session zone other than UTC, the timestamptz value must still come back as the
        // instant given in UTC.
        direct(m_statement, "set timezone = 'Asia/Kolkata'");
        List<Object> row = TestSupport.row(m_statement, "select 1::int2, 2::int4, 3::int8, 1.50::numeric, "
            + "1.5::float4, 2.25::float8, true, 'x'::text, 'y'::varchar(5), 'z'::char(3), date '2024-02-29', "
            + "time '13:14:15', timestamp '2024-02-29 13:14:15.5', timestamptz '2024-02-29 13:14:15+00', "
            + "'\\x0102ff'::bytea, null");
        // Byte arrays do not compare by content in a list, so the bytea column is taken out and
        // checked on its own. This moves the final null to index 14.
        assertArrayEquals(new byte[] { 1, 2, -1 }, (byte[]) row.remove(14));
        // int2 arrives as Integer, while int4 and int8 arrive as Long, numeric as BigDecimal with
        // its scale, and char(3) padded with blanks to "z  ".
        assertEquals(list(1, 2L, 3L, new BigDecimal("1.50"), 1.5f, 2.25d, true, "x", "y", "z  ",
            Date.valueOf("2024-02-29"), Time.valueOf("13:14:15"), Timestamp.valueOf("2024-02-29 13:14:15.5"),
            Timestamp.from(Instant.parse("2024-02-29T13:14:15Z")), null), row);

        assertEquals(list(list(list(3L, "c"), list(2L, "b"), list(1L, "a"))),
            direct(m_statement, "select g, chr(96 + g) from generate_series(3, 1, -1) g"));
    }

    @Test(timeout = 60000)
    public void statementsGiveRowCounts() throws Exception
    {
        // A table creation gives 0, the insert 3, the update 2 (the values 2 and 3 are above 1),
        // the delete 3, and empty text 0.
        assertEquals(list(0L), direct(m_statement, "create temp table counted(a int)"));
        assertEquals(list(3L), direct(m_statement, "insert into counted values (1), (2), (3)"));
        assertEquals(list(2L), direct(m_statement, "update counted set a = 0 where a > 1"));
        assertEquals(list(3L), direct(m_statement, "delete from counted"));
        assertEquals(list(0L), direct(m_statement, ""));

        // A direct executor run again gives that run's count alone.
        IQueryExecutor executor = directExecutor(m_statement, "insert into counted values (1), (2)");
        for (int run = 0; run < 2; run++)
        {
            executor.execute(TestSupport.contexts(new ArrayList<>()), null);
            assertEquals(list(2L), TestSupport.results(executor));
        }
    }

    @Test(timeout = 60000)
    public void resultOfTheWrongKindIsAnErrorResult() throws Exception
    {
        direct(m_statement, "create temp table kinds(a int); insert into kinds values (1)");
        // A select gives rows rather than the single row count now expected, so the result holds
        // an ErrorException in place of throwing it.
        m_statement.setExpectedResult(ExpectedResult.SingleRowCount);
        List<Object> results = direct(m_statement, "select 1");
        assertEquals(1, results.size());
        assertThat(results.get(0), instanceOf(ErrorException.class));

        // A single statement's row counts are summed, so the reverse case goes through a batch.
        m_statement.setExpectedResult(ExpectedResult.SingleResult);
        results = batch(m_statement, true, "update kinds set a = 2");
        assertEquals(1, results.size());
        assertThat(results.get(0), instanceOf(ErrorException.class));
    }

    @Test(timeout = 60000)
    public void textOfSeveralStatements() throws Exception
    {
        // Semicolons inside quotes or comments do not split the text. The two selects give their
        // rows in order. The counts of create, insert and update are added into one final entry: 0
        // + 2 + 2 = 4.
        assertEquals(list(list(list("b"), list("x;y")), list(list(";")), 4L), direct(m_statement,
            "create temp table several(a text); insert into several values ('x;y'), ('b'); -- c;\n"
            + "select a from several /* ; */ order by a; select ';'; update several set a = a"));
        // The quote is never closed, so the text fails to parse and nothing runs.
        ErrorException parsing = assertThrows(ErrorException.class, () -> direct(m_statement, "select 'a; select 1"));
        assertThat(parsing.getMessage(), containsString("Parsing failed"));

        // Run again, the text gives that run's results alone.
        IQueryExecutor executor = directExecutor(m_statement, "update several set a = a; select count(*) from several");
        for (int run = 0; run < 2; run++)
        {
            executor.execute(TestSupport.contexts(new ArrayList<>()), null);
            // Each run gives the update's 2 and the select's single row [2], with no results left
            // over from the run before.
            assertEquals(list(list(list(2L)), 2L), TestSupport.results(executor));
        }
    }

    @Test(timeout = 60000)
    public void batchesGiveARowCountPerStatement() throws Exception
    {
        direct(m_statement, "create temp table batched(a int)");
        // The delete empties the table, so the second round, run by prepared execution, sees the
        // same counts as the direct one.
        for (boolean isDirect : new boolean[] { true, false })
        {
            // Each statement keeps its own count: 2 rows inserted, both updated, both deleted.
            assertEquals(list(2L, 2L, 2L), batch(m_statement, isDirect,
                "insert into batched values (1), (2)", "update batched set a = a + 1", "delete from batched"));
        }
    }

    @Test(timeout = 60000)
    public void transactionStatements() throws Exception
    {
        PGJDBCConnection connection = m_connections.get(0);
        direct(m_statement, "create temp table tx(a int)");
        direct(m_statement, "BEGIN");
        // The connection follows the transaction state set by the BEGIN and ROLLBACK statements
        // sent as text.
        assertTrue(connection.isInTransaction());
        direct(m_statement, "insert into tx values (1)");
        direct(m_statement, "ROLLBACK");
        assertFalse(connection.isInTransaction());
        // The rolled-back insert left no row.
        assertEquals(0L, value(m_statement, "select count(*) from tx"));

        // The begin and commit inside the batch leave the connection out of a transaction, with
        // rows 2 and 3 stored.
        batch(m_statement, true, "begin", "insert into tx values (2)", "insert into tx values (3)", "commit");
        assertFalse(connection.isInTransaction());
        // A ROLLBACK outside a transaction makes the server send a warning, which this empty
        // listener takes.
        m_statement.setWarningListener(w -> { });
        direct(m_statement, "ROLLBACK");
        // The stray ROLLBACK does not touch the committed rows.
        assertEquals(2L, value(m_statement, "select count(*) from tx"));
    }

    @Test(timeout = 60000)
    public void blockingRowsFetchSizeAndMaxRows() throws Exception
    {
        // With a fetch size of 7 the rows arrive in blocks of 7, 7, 7 and 2, and all 23 still come
        // back.
        m_statement.setProperty(PGJDBCStatement.FETCH_SIZE, new Variant(Variant.TYPE_INT32, 7));
        assertEquals(list(series(23)), direct(m_statement, SELECT_23));
        m_statement.setProperty(PGJDBCStatement.FETCH_SIZE, new Variant(Variant.TYPE_INT32, 0));
        m_statement.setProperty(PGJDBCStatement.MAX_ROWS, new Variant(Variant.TYPE_INT32, 4));
        // A fetch size of 0 with MAX_ROWS 4 cuts the 23 rows down to the first 4.
        assertEquals(list(series(4)), direct(m_statement, SELECT_23));
        // A prepared executor run again, and each parameter set of a run, reads its own rows.
        IQueryExecutor executor = m_statement.createDataEngine().prepare("select g from generate_series(1, ?::int) g");
        executor.execute(TestSupport.contexts(executor.getMetadataForParameters(), new String[] {"2"}), null);
        assertEquals(list(series(2)), TestSupport.results(executor));
        executor.execute(TestSupport.contexts(executor.getMetadataForParameters(), new String[] {"3"}), null);
        assertEquals(list(series(3)), TestSupport.results(executor));
        executor.execute(TestSupport.contexts(executor.getMetadataForParameters(), new String[] {"2"}, new String[] {"7"}), null);
        // MAX_ROWS 4 still applies, so the set "7" gives 4 rows and the set "2" keeps its 2.
        assertEquals(list(series(2), series(4)), TestSupport.results(executor));

        PGJDBCSettings rowMode = settings();
        rowMode.m_nRowMode = 5;
        PGJDBCStatement rowModeStatement = statement(rowMode);
        // A connection with row mode 5 still gives all 23 rows, read in blocks of 5.
        assertEquals(list(series(23)), direct(rowModeStatement, SELECT_23));
        // A run of several sets gives each its rows, more than a container holds among them.
        executor = rowModeStatement.createDataEngine().prepare("select g from generate_series(1, ?::int) g");
        executor.execute(TestSupport.contexts(executor.getMetadataForParameters(), new String[] {"7"}, new String[] {"2"}), null);
        assertEquals(list(series(7), series(2)), TestSupport.results(executor));

        // Runs on the client of m_statement's connection, below the data engine.
        PGMessagingContext context = m_connections.get(0).getPostgresqlClient().directExecute(SELECT_23, 0, 0, null, false);
        context.getRowDescription(0);
        Thread.sleep(200);
        context.setNRowMode(5);
        // After the row description is read and 200 ms pass so rows can come in, row mode 5 is
        // switched on mid-stream, and the result set still reads the 23 rows in order.
        assertEquals(series(23), TestSupport.rows(new PGResultSet(context, 0, null)));

        // A pipeline already in row mode, its reader waiting for room, keeps every row in order.
        context = m_connections.get(1).getPostgresqlClient().directExecute(SELECT_23, 0, 0, null, false);
        context.getRowDescription(0);
        Thread.sleep(200);
        // Connection 1 belongs to the statement opened in row mode 5, so this changes a mode that
        // is already on.
        context.setNRowMode(7);
        assertEquals(series(23), TestSupport.rows(new PGResultSet(context, 0, null)));
    }

    @Test(timeout = 60000)
    public void errorsAndNotices() throws Exception
    {
        ErrorException error = assertThrows(ErrorException.class, () -> direct(m_statement, "select * from missing"));
        // The error thrown carries the server's message.
        assertThat(error.getMessage(), containsString("ERROR: relation \"missing\" does not exist"));
        direct(m_statement, "create temp table keyed(a int primary key)");
        assertEquals(list(1L), prepared(m_statement, "insert into keyed values (?)", "1"));
        error = assertThrows(ErrorException.class, () -> prepared(m_statement, "insert into keyed values (?)", "1"));
        assertThat(error.getMessage(), containsString("duplicate key value violates unique constraint"));
        // The key violation kept the second insert out, so one row remains.
        assertEquals(1L, value(m_statement, "select count(*) from keyed"));

        // Raises one message at each of three levels, in the order notice, warning, info.
        String raise = "do $$ begin raise notice 'n'; raise warning 'w'; raise info 'i'; end $$";
        List<String> warnings = new ArrayList<>();
        m_statement.setWarningListener(w -> warnings.add("statement " + w.getMessage()));
        // The statement's listener gets the NOTICE and the WARNING but no INFO, as the list
        // checked below shows.
        direct(m_statement, raise);
        m_statement.setWarningListener(null);
        // Once the statement's listener is removed, a listener on the connection's client gets the
        // same two messages.
        m_connections.get(0).getPostgresqlClient().registerWarningListener(w -> warnings.add("connection " + w.getMessage()));
        direct(m_statement, raise);
        PGJDBCSettings filtered = settings();
        filtered.m_filterLevel = "WARNING";
        // Raising the filter level to WARNING on another connection lets only the warning through.
        // The listener on connection 0 hears nothing from this connection.
        PGJDBCStatement warningsOnly = statement(filtered);
        warningsOnly.setWarningListener(w -> warnings.add("filtered " + w.getMessage()));
        direct(warningsOnly, raise);
        assertEquals(list("statement NOTICE: n", "statement WARNING: w", "connection NOTICE: n",
            "connection WARNING: w", "filtered WARNING: w"), warnings);
    }

    @Test(timeout = 30000)
    public void cancelStopsARunningQuery() throws Exception
    {
        IQueryExecutor executor = directExecutor(m_statement, "select pg_sleep(20)");
        FutureTask<Object> cancel = whenSleeping(m_statement, (watcher, pid) -> executor.cancelExecute());
        ErrorException error = assertThrows(ErrorException.class, () ->
        {
            executor.execute(TestSupport.contexts(new ArrayList<>()), null);
            TestSupport.results(executor);
        });
        // The cancel reaches the sleeping query, which ends with the server's cancel error.
        assertThat(error.getMessage(), containsString("ERROR: canceling statement due to user request"));
        // Waits for the watcher, and any failure it hit is thrown here.
        cancel.get(10, TimeUnit.SECONDS);
        executor.close();
        // After a cancel, the session still runs the next query.
        assertEquals(list(list(list("next"))), direct(m_statement, "select 'next'"));

        // Each cancel releases what it opened, and the session keeps its own.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 3; i++)
        {
            // Three cancel requests with no query running.
            m_connections.get(0).getPostgresqlClient().cancelQuery();
        }
        // The descriptor count is the same after the three cancels.
        assertEquals(open, new File("/proc/self/fd").list().length);
        assertEquals(list(list(list("next"))), direct(m_statement, "select 'next'"));
    }

    @Test(timeout = 60000)
    public void socketTimeOutClosesTheConnection() throws Exception
    {
        PGJDBCSettings settings = settings();
        // The socket wait is set to one second, shorter than the three-second sleep below.
        settings.m_socketTimeoutMS = 1000;
        PGJDBCStatement statement = statement(settings);
        ErrorException error = assertThrows(ErrorException.class, () -> direct(statement, "select pg_sleep(3)"));
        assertThat(error.getMessage(), containsString("The socket timed out"));
        // The timeout also ends the connection, so a later query fails as well.
        assertThrows(ErrorException.class, () -> direct(statement, "select 1"));
    }

    @Test(timeout = 30000)
    public void terminatedConnectionReachesThePreparedExecutor() throws Exception
    {
        // A prepared executor, not a direct one, so the check covers the prepared path.
        IQueryExecutor executor = m_statement.createDataEngine().prepare("select pg_sleep(20)");
        FutureTask<Object> terminate = whenSleeping(m_statement,
            (watcher, pid) -> value(watcher, "select pg_terminate_backend(?)", pid));
        String fatal = "FATAL: terminating connection due to administrator command";
        assertThat(assertThrows(ErrorException.class, () ->
        {
            executor.execute(TestSupport.contexts(executor.getMetadataForParameters()), null);
            TestSupport.results(executor);
        }).getMessage(), containsString(fatal));
        terminate.get(10, TimeUnit.SECONDS);
        // Later calls, once the reader has seen the connection end (the client hears of it just
        // before the executor does).
        for (long deadline = System.currentTimeMillis() + 10000; ; Thread.sleep(20))
        {
            try
            {
                // isConnected throws once the client has seen the connection end. Until then,
                // execute is not checked, because it may not yet report the fatal error.
                m_connections.get(0).getPostgresqlClient().isConnected();
            }
            catch (ErrorException closed)
            {
                if (assertThrows(ErrorException.class, () -> executor.execute(
                    TestSupport.contexts(new ArrayList<>()), null)).getMessage().contains(fatal))
                {
                    break;
                }
            }
            // Polling every 20 ms fails the test if the executor has not reported the fatal error
            // within ten seconds.
            assertTrue(System.currentTimeMillis() < deadline);
        }
        // getResults also reports the fatal error.
        assertThat(assertThrows(ErrorException.class, executor::getResults).getMessage(), containsString(fatal));
    }

    @Test(timeout = 60000)
    public void closingAnExecutorMidResultLeavesTheConnectionReady() throws Exception
    {
        IQueryExecutor executor = directExecutor(m_statement, "select g from generate_series(1, 5000) g");
        executor.execute(TestSupport.contexts(new ArrayList<>()), null);
        // With 5000 rows, reading the first row leaves most of the result still unread.
        PGResultSet rows = (PGResultSet) executor.getResults().iterator().next().getResult();
        assertTrue(rows.moveToNextRow());
        // Closing in the middle of the result still leaves the connection able to run the next
        // query.
        executor.close();
        assertEquals(list(list(list("next"))), direct(m_statement, "select 'next'"));
    }
}
