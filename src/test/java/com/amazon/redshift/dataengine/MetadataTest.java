/*
 * Checks what a connection leaves in the static server facts of PGCoreUtils and in its own
 * properties, and the catalog metadata results read through the statement's data engine. Each test
 * begins with the statics cleared, a new connection, the metadata object built and a fresh schema
 * holding a key table, a referencing table, a view, a grant and two functions; teardown drops the
 * schema and restores the statics. meta fetches a metadata source as rows of values, and pick
 * turns chosen columns into text so whole results compare as lists of strings. Some tests set the
 * statics themselves to check that the version and server kind change which results come back, not
 * what they are.
 */
package com.amazon.redshift.dataengine;

import static com.amazon.dsi.dataengine.utilities.MetadataSourceID.*;
import static com.amazon.redshift.TestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.OrderType;
import com.amazon.jdbc.common.SConnection;
import com.amazon.redshift.TestSupport;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.core.jdbc41.PGJDBC41DatabaseMetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The server facts read on connect, and the catalog metadata of a schema made for the test.
 */
public class MetadataTest
{
    private static final String S = "jdbc_metadata_test";

    /**
     * The statics are shared by the whole JVM, so their values from before the test are kept here
     * for tearDown to put back.
     */
    private final String m_savedName = PGCoreUtils.SERVER_NAME;
    private final String m_savedVersion = PGCoreUtils.SERVER_VERSION;
    private final boolean m_savedRedshift = PGCoreUtils.REDSHIFT_SERVER;
    private PGJDBCConnection m_conn;
    private PGJDBCStatement m_st;

    @Before
    public void setUp() throws Exception
    {
        // Cleared so that the first test shows that connecting and building the metadata object
        // set them again.
        PGCoreUtils.SERVER_NAME = null;
        PGCoreUtils.SERVER_VERSION = null;
        PGCoreUtils.REDSHIFT_SERVER = false;
        m_conn = TestSupport.connect();
        // As the host does on connect.
        new PGJDBC41DatabaseMetaData(m_conn, new SConnection(null), m_conn.getLog());
        m_st = m_conn.createStatement(false);
        // Dropping first lets a run that did not reach tearDown start over; the key table's second
        // column name holds a quote to check quoting in metadata queries.
        exec("DROP SCHEMA IF EXISTS " + S + " CASCADE; CREATE SCHEMA " + S + ";"
            + "CREATE TABLE " + S + ".p(id int PRIMARY KEY, \"it's\" text);"
            + "CREATE TABLE " + S + ".c(id int, pid int REFERENCES " + S + ".p(id) ON DELETE CASCADE);"
            + "CREATE VIEW " + S + ".v AS SELECT 1 AS x; GRANT SELECT ON " + S + ".p TO jdbc_other;"
            + "CREATE FUNCTION " + S + ".f(x int, OUT y int, OUT z text) LANGUAGE sql AS 'SELECT x, x::text';"
            + "CREATE FUNCTION " + S + ".g(int) RETURNS int LANGUAGE sql AS 'SELECT $1'");
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            // A failed connect leaves m_conn null, and the schema drop and close are skipped while
            // the statics are still restored.
            if (null != m_conn)
            {
                exec("DROP SCHEMA IF EXISTS " + S + " CASCADE");
            }
        }
        finally
        {
            PGCoreUtils.SERVER_NAME = m_savedName;
            PGCoreUtils.SERVER_VERSION = m_savedVersion;
            PGCoreUtils.REDSHIFT_SERVER = m_savedRedshift;
            if (null != m_conn)
            {
                m_conn.close();
            }
        }
    }

    @Test(timeout = 60000)
    public void serverFactsOnConnect() throws Exception
    {
        // The major version is server_version_num divided by 10000, so 150004 gives "15" and
        // SERVER_VERSION must begin with "15.".
        String major = text("SELECT (current_setting('server_version_num')::int / 10000)::text");
        assertEquals("PostgreSQL", PGCoreUtils.SERVER_NAME);
        assertTrue(PGCoreUtils.SERVER_VERSION, PGCoreUtils.SERVER_VERSION.startsWith(major + "."));
        assertFalse(PGCoreUtils.REDSHIFT_SERVER);
        // The connection must leave extra_float_digits at 3 for its session.
        assertEquals("3", text("SHOW extra_float_digits"));
        // Connection properties are read by their numeric ids and must agree with the statics and
        // the database name.
        assertEquals("PostgreSQL", m_conn.getProperty(41).getString());
        assertEquals(PGCoreUtils.SERVER_VERSION, m_conn.getProperty(42).getString());
        assertEquals(TestSupport.DATABASE, m_conn.getProperty(22).getString());
        assertEquals("PostgreSQLJDBCDriver", m_conn.getProperty(101).getString());
    }

    @Test(timeout = 60000)
    public void tableSources() throws Exception
    {
        String db = TestSupport.DATABASE;
        assertEquals(Arrays.asList(list(db)), pick(meta(CATALOG_ONLY), 0));
        List<List<String>> schemas = pick(meta(SCHEMA_ONLY), 0, 1);
        assertTrue(schemas.contains(list(S, db)) && schemas.contains(list("public", db)));
        assertEquals(Arrays.asList(list(S, db)), pick(meta(CATALOG_SCHEMA_ONLY, db, S), 0, 1));
        // A catalog other than the connected database gives no rows at all.
        assertEquals(0, meta(CATALOG_SCHEMA_ONLY, "other_db", S).size());

        // With name and type left null every object of the schema is listed, the primary key's
        // index among them, in the order shown.
        assertEquals(Arrays.asList(list(db, S, "p_pkey", "INDEX"), list(db, S, "c", "TABLE"),
            list(db, S, "p", "TABLE"), list(db, S, "v", "VIEW")), pick(meta(TABLES, null, S, null, null), 0, 1, 2, 3));
        assertEquals(Arrays.asList(list("v", "VIEW")), pick(meta(TABLES, null, S, null, "VIEW"), 2, 3));
        assertEquals(0, meta(TABLES, null, S, "nomatch%", null).size());

        // name, DATA_TYPE, TYPE_NAME, NULLABLE, ORDINAL_POSITION, IS_NULLABLE
        assertEquals(Arrays.asList(list("p", "id", "4", "int4", "0", "1", "NO"),
            list("p", "it's", "12", "text", "1", "2", "YES")), pick(meta(COLUMNS, null, S, "p", null), 2, 3, 4, 5,
            10, 16, 17));
        // A column name with a quote in it must match itself as a pattern.
        assertEquals(Arrays.asList(list("it's")), pick(meta(COLUMNS, null, S, "p", "it's"), 3));

        assertEquals(Arrays.asList(list(db, S, "p", "id", "1", "p_pkey")), pick(meta(PRIMARY_KEYS, null, S, "p"),
            0, 1, 2, 3, 4, 5));
        // PK table and column, FK table and column, KEY_SEQ, UPDATE_RULE (no action), DELETE_RULE (cascade),
        // FK_NAME, PK_NAME, DEFERRABILITY (not deferrable)
        assertEquals(Arrays.asList(list(S, "p", "id", S, "c", "pid", "1", "3", "0", "c_pid_fkey", "p_pkey", "7")),
            pick(meta(FOREIGN_KEYS, null, S, "p", null, null, null), 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13));

        List<List<String>> others = new ArrayList<>();
        // Only the grantee column at index 4 is filtered, because the owner's own privileges also
        // appear in the result.
        for (List<String> row : pick(meta(TABLE_PRIVILEGES, null, S, "p"), 0, 1, 2, 3, 4, 5, 6))
        {
            if ("jdbc_other".equals(row.get(4)))
            {
                others.add(row);
            }
        }
        assertEquals(Arrays.asList(list(db, S, "p", "jdbc_trust", "jdbc_other", "SELECT", "NO")), others);
    }

    @Test(timeout = 60000)
    public void procedureSources() throws Exception
    {
        // The specific names expected are the function name, an underscore and the function's oid,
        // read from the server.
        String f = "f_" + text("SELECT '" + S + ".f'::regproc::oid::text");
        String g = "g_" + text("SELECT '" + S + ".g'::regproc::oid::text");
        // PROCEDURE_TYPE 2 and, below, FUNCTION_TYPE 1 are DatabaseMetaData's
        // procedureReturnsResult and functionNoTable.
        assertEquals(Arrays.asList(list(S, "f", "2", f), list(S, "g", "2", g)),
            pick(meta(PROCEDURES, null, S, null), 1, 2, 7, 8));
        assertEquals(Arrays.asList(list(S, "f", "1", f), list(S, "g", "1", g)),
            pick(meta(FUNCTIONS_JDBC4, null, S, null), 1, 2, 4, 5));

        // name, COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, TYPE_NAME, ORDINAL_POSITION, SPECIFIC_NAME
        List<List<Object>> all = meta(PROCEDURE_COLUMNS, null, S, null, null);
        // COLUMN_TYPE uses DatabaseMetaData's codes: 1 for f's in parameter, 4 for its out
        // parameters, 5 for g's return value at position 0; g's unnamed parameter is listed as $1.
        assertEquals(Arrays.asList(list("f", "x", "1", "4", "int4", "1", f), list("f", "y", "4", "4", "int4", "2", f),
            list("f", "z", "4", "12", "text", "3", f), list("g", "returnValue", "5", "4", "int4", "0", g),
            list("g", "$1", "1", "4", "int4", "1", g)), pick(all, 2, 3, 4, 5, 6, 17, 19));
        List<List<Object>> onlyY = meta(PROCEDURE_COLUMNS, null, S, "f", "y");
        assertEquals(Arrays.asList(list("f", "y")), pick(onlyY, 2, 3));

        // With the stored version set to 8.3 both queries must give exactly the same rows as
        // before.
        PGCoreUtils.SERVER_VERSION = "8.3";
        assertEquals(all, meta(PROCEDURE_COLUMNS, null, S, null, null));
        assertEquals(onlyY, meta(PROCEDURE_COLUMNS, null, S, "f", "y"));
    }

    @Test(timeout = 60000)
    public void locallyBuiltSources() throws Exception
    {
        assertTrue(pick(meta(TYPE_INFO), 0, 1).contains(list("int4", String.valueOf(java.sql.Types.INTEGER))));
        List<List<String>> types = pick(meta(TABLETYPE_ONLY), 0);
        // Comparing the size with and without duplicates shows the 14 table types are all
        // distinct.
        assertEquals(14, new HashSet<>(types).size());
        assertEquals(14, types.size());
        assertEquals(list("TABLE"), types.get(0));

        // With the server marked as Redshift the function source returns no rows, even for a
        // schema that has two functions.
        PGCoreUtils.REDSHIFT_SERVER = true;
        assertEquals(0, meta(FUNCTIONS_JDBC4, null, S, null).size());
    }

    /** Runs the text directly, failing on any error result. */
    private void exec(String sql) throws Exception
    {
        for (Object result : TestSupport.direct(m_st, sql))
        {
            if (result instanceof Exception)
            {
                // TestSupport.results puts error results in the list as their exceptions, so the
                // first one is thrown here.
                throw (Exception) result;
            }
        }
    }

    private String text(String sql) throws Exception
    {
        return (String) TestSupport.row(m_st, sql).get(0);
    }

    /** The rows of the metadata result, read by JDBC column position. */
    private List<List<Object>> meta(MetadataSourceID id, String... args) throws Exception
    {
        // Restrictions go in the order the source takes them, and null entries leave a restriction
        // open, as the TABLES call with null name and type lists every object in the schema.
        IResultSet rs = m_st.createDataEngine().makeNewMetadataResult(id, new ArrayList<>(Arrays.asList(args)),
            null, null, true, OrderType.NONE);
        try
        {
            return TestSupport.rows(rs);
        }
        finally
        {
            // Closed in finally so a failed read still frees the result set.
            rs.close();
        }
    }

    /** The given columns of each row, as text. */
    private static List<List<String>> pick(List<List<Object>> rows, int... columns)
    {
        List<List<String>> picked = new ArrayList<>();
        for (List<Object> row : rows)
        {
            List<String> values = new ArrayList<>();
            for (int column : columns)
            {
                // String.valueOf turns numbers into their text and null into "null", so a Long 4
                // compares as "4".
                values.add(String.valueOf(row.get(column)));
            }
            picked.add(values);
        }
        return picked;
    }
}
