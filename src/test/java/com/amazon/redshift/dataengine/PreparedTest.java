/*
 * Each test gets a new connection from connect() and a non-callable statement on it, which creates
 * a temporary table p(a int, b text) before the test runs. A test prepares SQL text through the
 * statement's data engine and reads the parameter metadata the executor reports. It then passes
 * that metadata and string parameter sets to run, which executes them and gathers the results.
 * Results come back as nested lists: a single row count for each run of inserts or updates, and
 * for selects a list of rows for each parameter set. The server's pg_prepared_statements catalog
 * is queried to see which statements the executors keep prepared there.
 */
package com.amazon.redshift.dataengine;

import static com.amazon.redshift.TestSupport.*;
import static org.junit.Assert.*;

import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ExecutionContext;
import com.amazon.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Prepared and callable statements against the live server: parameters, several parameter sets,
 * numeric re-typing, call escapes, a prepared transaction statement and the statement's close.
 */
public class PreparedTest
{
    /**
     * Opened before each test and closed after it; the callable test makes its own statement on it
     * with createStatement(true), where m_st passes false.
     */
    private PGJDBCConnection m_conn;
    private PGJDBCStatement m_st;

    @Before
    public void open() throws ErrorException
    {
        m_conn = connect();
        m_st = m_conn.createStatement(false);
        // A temporary table is private to the session, so each test starts with it empty and
        // unseen by other connections.
        direct(m_st, "create temp table p(a int, b text)");
    }

    @After
    public void close()
    {
        m_conn.close();
    }

    /**
     * Every parameter set goes into one execute call. The executor stays open, so callers can run
     * it again with new sets.
     */
    private List<Object> run(IQueryExecutor ex, List<ParameterMetadata> md, String[]... sets)
        throws ErrorException
    {
        ex.execute(contexts(md, sets), null);
        return results(ex);
    }

    private List<Object> table() throws ErrorException
    {
        return direct(m_st, "select a, b from p order by a");
    }

    @Test(timeout = 60000)
    public void oneParameterSet() throws Exception
    {
        // The server infers the placeholder types from the target columns, which is why they are
        // reported as INTEGER and VARCHAR without any being declared.
        IQueryExecutor ins = m_st.createDataEngine().prepare("insert into p values (?, ?)");
        List<ParameterMetadata> md = ins.getMetadataForParameters();
        assertEquals(2, ins.getNumParams());
        assertEquals(Types.INTEGER, md.get(0).getTypeMetadata().getType());
        assertEquals(Types.VARCHAR, md.get(1).getTypeMetadata().getType());
        // The result of an insert is its row count, 1 here for one set.
        assertEquals(list(1L), run(ins, md, new String[] {"1", "one"}));
        try
        {
            // The server cannot read "x" as an integer, so the run fails with an ErrorException
            // that carries the server's own message.
            run(ins, md, new String[] {"x", "bad"});
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("ERROR: invalid input syntax for type integer"));
        }
        // A null entry binds SQL NULL, and the same executor still works after the failed run.
        assertEquals(list(1L), run(ins, md, new String[] {"2", null}));
        ins.close();

        IQueryExecutor q = m_st.createDataEngine().prepare("select a, b from p where a >= ? order by a");
        md = q.getMetadataForParameters();
        // Both rows have a >= 1, so the single set gives one list holding two rows, and the second
        // row has a null b.
        assertEquals(list(list(list(1L, "one"), list(2L, null))), run(q, md, new String[] {"1"}));
        assertEquals(list(list(list(2L, null))), run(q, md, new String[] {"2"}));
    }

    @Test(timeout = 60000)
    public void severalParameterSets() throws Exception
    {
        IQueryExecutor ins = m_st.createDataEngine().prepare("insert into p values (?, ?)");
        List<ParameterMetadata> md = ins.getMetadataForParameters();
        // Three sets in one run give one total, 3, rather than a count for each set.
        assertEquals(list(3L), run(ins, md, new String[] {"1", "a"}, new String[] {"2", null},
            new String[] {"3", "c"}));
        assertEquals(list(3L), run(ins, md, new String[] {"4", "d"}, new String[] {"5", "e"},
            new String[] {"6", "f"}));
        assertEquals(list(list(list(1L, "a"), list(2L, null), list(3L, "c"), list(4L, "d"),
            list(5L, "e"), list(6L, "f"))), table());

        // Each execution reads its own row counts, whatever the number of sets run before it.
        IQueryExecutor upd = m_st.createDataEngine().prepare("update p set b = b where a <= ?");
        md = upd.getMetadataForParameters();
        // Sets 1 and 2 match 1 and 2 rows, so the total is 3. The next runs give 3+4+5 = 12, then
        // 6, then 4+1 = 5.
        assertEquals(list(3L), run(upd, md, new String[] {"1"}, new String[] {"2"}));
        assertEquals(list(12L), run(upd, md, new String[] {"3"}, new String[] {"4"}, new String[] {"5"}));
        assertEquals(list(6L), run(upd, md, new String[] {"6"}));
        assertEquals(list(5L), run(upd, md, new String[] {"4"}, new String[] {"1"}));
        // The updates set b to itself, so the table still has its six rows.
        assertEquals(list(6L), row(m_st, "select count(*) from p"));

        // A refused set ends the run with the server's error; the server rolls the whole run back.
        md = ins.getMetadataForParameters();
        try
        {
            // The second set cannot be parsed, so the run stops with the server's error.
            run(ins, md, new String[] {"7", "g"}, new String[] {"x", "h"}, new String[] {"9", "i"});
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("invalid input syntax for type integer"));
        }
        assertEquals(list(2L), run(ins, md, new String[] {"7", "g"}, new String[] {"8", "h"}));
        // Six rows plus 7 and 8 give 8. If the failed run had kept its 7, the table has no key to
        // stop a second 7, and the count would be 9.
        assertEquals(list(8L), row(m_st, "select count(*) from p"));

        // A select run with several sets gives each set its own rows.
        IQueryExecutor sel = m_st.createDataEngine().prepare("select a from p where a <= ? order by a");
        // The two sets give two lists of rows: a <= 2 gives two rows and a <= 3 gives three.
        assertEquals(list(list(list(1L), list(2L)), list(list(1L), list(2L), list(3L))),
            run(sel, sel.getMetadataForParameters(), new String[] {"2"}, new String[] {"3"}));
    }

    @Test(timeout = 60000)
    public void severalStatementsBindTheirOwnValues() throws Exception
    {
        // Placeholders are counted across all three statements. The middle statement has none, so
        // "1" goes to the first statement and "2" and "b" to the last.
        IQueryExecutor ex = m_st.createDataEngine().prepare(
            "insert into p values (?, 'a'); insert into p values (9, 'z'); insert into p values (?, ?)");
        List<ParameterMetadata> md = ex.getMetadataForParameters();
        assertEquals(3, md.size());
        assertEquals(3, ex.getNumParams());
        // The row counts of the three inserts are added into one total: 1+1+1 = 3.
        assertEquals(list(3L), run(ex, md, new String[] {"1", "2", "b"}));
        assertEquals(list(list(list(1L, "a"), list(2L, "b"), list(9L, "z"))), table());
    }

    @Test(timeout = 60000)
    public void decimalTypeReprepares() throws Exception
    {
        direct(m_st, "create temp table n(v numeric(10,2))");
        IQueryExecutor ex = m_st.createDataEngine().prepare("insert into n values (?)");
        List<ParameterMetadata> md = ex.getMetadataForParameters();
        assertEquals(Types.NUMERIC, md.get(0).getTypeMetadata().getType());
        // The server stores the text with $1 in place of ?, so the catalog row is matched on that
        // form.
        String server = "select name, parameter_types::text from pg_prepared_statements"
            + " where statement = 'insert into n values ($1)'";
        // pg_prepared_statements lists only the statements of its own session, so the check uses a
        // second statement on the same connection.
        PGJDBCStatement other = m_conn.createStatement(false);
        // The first row of the first result, as a list of the columns name and parameter_types.
        List<?> before = (List<?>) ((List<?>) direct(other, server).get(0)).get(0);

        Map<Integer, TypeMetadata> types = new HashMap<>();
        types.put(0, new TypeMetadata((short) Types.DECIMAL));
        // Pushing DECIMAL for parameter 0 prepares the statement again. Afterwards the text has
        // exactly one entry, under a new name, still typed numeric.
        ex.pushMappedParamTypes(types);
        List<?> after = (List<?>) direct(other, server).get(0);
        assertEquals(1, after.size());
        assertNotEquals(before.get(0), ((List<?>) after.get(0)).get(0));
        assertEquals("{numeric}", ((List<?>) after.get(0)).get(1));

        // 12.345 is rounded to the column's scale of 2 and stored as 12.35.
        assertEquals(list(1L), run(ex, md, new String[] {"12.345"}));
        assertEquals(list(1L), run(ex, md, new String[] {"1.5"}));
        // Ordered by value, the stored 1.5 reads as 1.50 and comes before 12.35.
        assertEquals(list(list(list("1.50"), list("12.35"))), direct(m_st, "select v::text from n order by v"));

        // A later statement's numeric parameter is read and re-typed at its own position.
        IQueryExecutor two = m_st.createDataEngine().prepare("insert into p values (1, ?); insert into n values (?)");
        md = two.getMetadataForParameters();
        types = new HashMap<>();
        types.put(0, new TypeMetadata((short) Types.VARCHAR));
        types.put(1, new TypeMetadata((short) Types.DOUBLE));
        // Index 1 is the second placeholder of the whole text, which is the first and only one of
        // the second statement, so DOUBLE must reach that statement as float8.
        two.pushMappedParamTypes(types);
        assertEquals(list(1L), row(other, "select count(*) from pg_prepared_statements"
            + " where statement = 'insert into n values ($1)' and 'float8'::regtype = any(parameter_types)"));
        // Two inserts of one row each add up to 2, and "2.5" is bound as float8 into the numeric
        // column.
        assertEquals(list(2L), run(two, md, new String[] {"x", "2.5"}));
        assertEquals(list(1L), row(m_st, "select count(*) from n where v = 2.5"));
    }

    @Test(timeout = 60000)
    public void callableStatements() throws Exception
    {
        // Functions in pg_temp exist only for this session, like the table.
        direct(m_st, "create function pg_temp.addone(x int) returns int language sql as 'select x + 1'");
        direct(m_st, "create function pg_temp.split2(x int, out a int, out b text) language sql"
            + " as 'select x, (x * 2)::text'");
        // A callable statement, created with true, is the one that reads the {call} escapes below.
        PGJDBCStatement cs = m_conn.createStatement(true);

        // The leading ? of the escape receives the return value and is reported as OUTPUT, so only
        // the second parameter needs an input value.
        IQueryExecutor ex = cs.createDataEngine().prepare("{? = call pg_temp.addone(?)}");
        List<ParameterMetadata> md = ex.getMetadataForParameters();
        assertEquals(list(ParameterType.OUTPUT, ParameterType.INPUT),
            list(md.get(0).getParameterType(), md.get(1).getParameterType()));
        DataWrapper input = new DataWrapper();
        input.setVarChar("41");
        ExecutionContexts ec = new ExecutionContexts(md);
        // The context is built by hand with a value for the input parameter alone, given as the
        // text "41".
        ec.addContext(new ExecutionContext(Collections.singletonList(new ParameterInputValue(md.get(1), input))));
        ex.execute(ec, null);
        // addone(41) gives one set with one row holding 42.
        assertEquals(list(list(list(42L))), results(ex));

        ex = cs.createDataEngine().prepare("{call pg_temp.split2(?)}");
        md = ex.getMetadataForParameters();
        assertEquals(1, md.size());
        // split2 has one parameter in its escape, reported as INPUT_OUTPUT, while its two out
        // columns come back as the row (7, "14").
        assertEquals(ParameterType.INPUT_OUTPUT, md.get(0).getParameterType());
        assertEquals(list(list(list(7L, "14"))), run(ex, md, new String[] {"7"}));
    }

    @Test(timeout = 60000)
    public void preparedTransactionVerbs() throws Exception
    {
        String xid = "select txid_current()";
        IQueryExecutor begin = m_st.createDataEngine().prepare("BEGIN");
        begin.execute(contexts(new ArrayList<>()), null);
        assertTrue(m_conn.isInTransaction());
        // Inside one transaction, txid_current returns the same id on each call.
        assertEquals(row(m_st, xid), row(m_st, xid));
        IQueryExecutor commit = m_st.createDataEngine().prepare("commit");
        commit.execute(contexts(new ArrayList<>()), null);
        assertFalse(m_conn.isInTransaction());
        // After commit each query runs in its own transaction, so the two calls get different ids.
        assertNotEquals(row(m_st, xid), row(m_st, xid));
    }

    @Test(timeout = 60000)
    public void closeAndDescribe() throws Exception
    {
        IQueryExecutor ex = m_st.createDataEngine().prepare("select ?::int + 1");
        // One prepared run of 41 + 1.
        assertEquals(list(list(list(42L))), run(ex, ex.getMetadataForParameters(), new String[] {"41"}));
        ex.close();
        String count = "select count(*) from pg_prepared_statements where statement = 'select $1::int + 1'";
        PGJDBCStatement other = m_conn.createStatement(false);
        // After the executor is closed, the server still lists its prepared statement.
        assertEquals(list(1L), row(other, count));
        m_st.close();
        // Closing the owning statement removes that statement from the server.
        assertEquals(list(0L), row(other, count));

        PGMessagingContext described = m_conn.getPostgresqlClient().prepareStatementForDirectExecute(
            new PGMessagingContext(null, 0, 0, m_conn.getLog(), null, null), "select $1::int, $2::text");
        // The described statement gives the server's type oids for its parameters in order: 23 for
        // int and 25 for text.
        assertEquals(list(23, 25), described.m_parameterOids);
    }
}
