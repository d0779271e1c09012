package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.core.PGJDBCSettings;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds the catalog queries behind the metadata sources. Each query is fixed text per metadata id:
 * restriction i of the id's argument tags is bound as $i, and a NULL value means no restriction.
 */
public final class PGCatalogQueryBuilder
{
    /** The java.sql.Types code of a type OID, as a CASE over the OID placed at %1$s. */
    private static final String DATA_TYPE = typeCase();

    /** Leaves out the temporary schemas of other sessions. */
    private static final String VISIBLE_SCHEMA =
        "(n.nspname !~ '^pg_(toast_)?temp_' OR n.oid = pg_my_temp_schema())";

    /** The TABLE_TYPE of relation c in schema n. */
    private static final String TABLE_TYPE =
        "CASE WHEN c.relkind = 'c' THEN 'TYPE' ELSE CASE WHEN n.nspname IN ('pg_catalog', 'information_schema') "
        + "THEN 'SYSTEM ' WHEN n.nspname ~ '^pg_toast' THEN 'SYSTEM TOAST ' WHEN n.nspname ~ '^pg_temp_' "
        + "THEN 'TEMPORARY ' ELSE '' END || CASE c.relkind WHEN 'r' THEN 'TABLE' WHEN 'p' THEN 'TABLE' "
        + "WHEN 'f' THEN 'TABLE' WHEN 't' THEN 'TABLE' WHEN 'v' THEN 'VIEW' WHEN 'm' THEN 'VIEW' "
        + "WHEN 'S' THEN 'SEQUENCE' WHEN 'i' THEN 'INDEX' WHEN 'I' THEN 'INDEX' END END";

    /** COLUMN_SIZE of attribute a of type t. */
    private static final String COLUMN_SIZE =
        "CASE t.typname WHEN 'int2' THEN 5 WHEN 'int4' THEN 10 WHEN 'oid' THEN 10 WHEN 'int8' THEN 19 "
        + "WHEN 'float4' THEN 8 WHEN 'float8' THEN 17 WHEN 'bool' THEN 1 WHEN 'char' THEN 1 "
        + "WHEN 'name' THEN 63 WHEN 'date' THEN 13 WHEN 'time' THEN 15 WHEN 'timetz' THEN 21 "
        + "WHEN 'timestamp' THEN 29 WHEN 'timestamptz' THEN 35 WHEN 'numeric' THEN CASE "
        + "WHEN a.atttypmod >= 4 THEN ((a.atttypmod - 4) >> 16) & 65535 ELSE 1000 END "
        + "WHEN 'varchar' THEN CASE WHEN a.atttypmod >= 4 THEN a.atttypmod - 4 ELSE 10485760 END "
        + "WHEN 'bpchar' THEN CASE WHEN a.atttypmod >= 4 THEN a.atttypmod - 4 ELSE 10485760 END "
        + "ELSE 2147483647 END";

    /** The name of function p used as SPECIFIC_NAME. */
    private static final String SPECIFIC_NAME = "p.proname || '_' || CAST(CAST(p.oid AS int8) AS text)";

    /** True when function p returns a value other than through OUT, INOUT or TABLE arguments. */
    private static final String RETURNS_VALUE = "p.prorettype <> 'pg_catalog.void'::regtype AND NOT COALESCE("
        + "'o' = ANY (p.proargmodes) OR 'b' = ANY (p.proargmodes) OR 't' = ANY (p.proargmodes), false)";

    /** The number of arguments of function p, output ones included. */
    private static final String ARG_COUNT = "COALESCE(array_upper(p.proallargtypes, 1), p.pronargs)";

    private static final String NAMESPACE = " JOIN pg_catalog.pg_namespace n ON n.oid = ";

    private static final String CATALOGS = "SELECT current_database() AS \"TABLE_CAT\"";

    private static final String SCHEMAS = "SELECT n.nspname AS \"TABLE_SCHEM\", "
        + "current_database() AS \"TABLE_CATALOG\" FROM pg_catalog.pg_namespace n WHERE " + VISIBLE_SCHEMA;

    private static final String TABLES = "SELECT * FROM (SELECT current_database() AS \"TABLE_CAT\", "
        + "n.nspname AS \"TABLE_SCHEM\", c.relname AS \"TABLE_NAME\", " + TABLE_TYPE + " AS \"TABLE_TYPE\", "
        + "obj_description(c.oid, 'pg_class') AS \"REMARKS\", NULL::text AS \"TYPE_CAT\", "
        + "NULL::text AS \"TYPE_SCHEM\", NULL::text AS \"TYPE_NAME\", NULL::text AS \"SELF_REFERENCING_COL_NAME\", "
        + "NULL::text AS \"REF_GENERATION\" FROM pg_catalog.pg_class c" + NAMESPACE + "c.relnamespace WHERE "
        + VISIBLE_SCHEMA + " AND " + cat(1) + " AND " + like(2, "n.nspname") + " AND " + like(3, "c.relname")
        + ") q WHERE \"TABLE_TYPE\" IS NOT NULL AND ($4::text IS NULL OR \"TABLE_TYPE\" IN "
        + "(SELECT btrim(x) FROM unnest(string_to_array($4::text, ',')) x)) "
        + "ORDER BY \"TABLE_TYPE\", \"TABLE_CAT\", \"TABLE_SCHEM\", \"TABLE_NAME\"";

    private static final String COLUMNS = "SELECT current_database() AS \"TABLE_CAT\", "
        + "n.nspname AS \"TABLE_SCHEM\", c.relname AS \"TABLE_NAME\", a.attname AS \"COLUMN_NAME\", "
        + String.format(DATA_TYPE, "a.atttypid") + " AS \"DATA_TYPE\", t.typname AS \"TYPE_NAME\", "
        + COLUMN_SIZE + " AS \"COLUMN_SIZE\", NULL::int4 AS \"BUFFER_LENGTH\", "
        + "CASE WHEN t.typname IN ('int2', 'int4', 'int8', 'oid') THEN 0 "
        + "WHEN t.typname = 'float4' THEN 8 WHEN t.typname = 'float8' THEN 17 "
        + "WHEN t.typname = 'numeric' AND a.atttypmod >= 4 THEN (a.atttypmod - 4) & 65535 "
        + "WHEN t.typname IN ('time', 'timetz', 'timestamp', 'timestamptz') THEN CASE WHEN a.atttypmod >= 0 "
        + "THEN a.atttypmod ELSE 6 END END AS \"DECIMAL_DIGITS\", CASE WHEN t.typname IN ('int2', 'int4', 'int8', "
        + "'oid', 'float4', 'float8', 'numeric') THEN 10 END AS \"NUM_PREC_RADIX\", "
        + "CASE WHEN a.attnotnull THEN 0 ELSE 1 END AS \"NULLABLE\", "
        + "col_description(c.oid, a.attnum) AS \"REMARKS\", pg_get_expr(d.adbin, d.adrelid) AS \"COLUMN_DEF\", "
        + "NULL::int4 AS \"SQL_DATA_TYPE\", NULL::int4 AS \"SQL_DATETIME_SUB\", "
        + "CASE WHEN t.typname IN ('varchar', 'bpchar', 'text', 'name', 'char') THEN " + COLUMN_SIZE
        + " END AS \"CHAR_OCTET_LENGTH\", a.attnum::int4 AS \"ORDINAL_POSITION\", "
        + "CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END::text AS \"IS_NULLABLE\", "
        + "NULL::text AS \"SCOPE_CATALOG\", NULL::text AS \"SCOPE_SCHEMA\", NULL::text AS \"SCOPE_TABLE\", "
        + "NULL::int2 AS \"SOURCE_DATA_TYPE\", CASE WHEN pg_get_serial_sequence(quote_ident(n.nspname) || '.' "
        + "|| quote_ident(c.relname), a.attname) IS NULL THEN 'NO' ELSE 'YES' END::text AS \"IS_AUTOINCREMENT\", "
        + "CASE WHEN a.attgenerated <> '' THEN 'YES' ELSE 'NO' END::text AS \"IS_GENERATEDCOLUMN\""
        + " FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON c.oid = a.attrelid" + NAMESPACE
        + "c.relnamespace JOIN pg_catalog.pg_type t ON t.oid = a.atttypid"
        + " LEFT JOIN pg_catalog.pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
        + " WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind IN ('r', 'p', 'v', 'm', 'f') AND "
        + cat(1) + " AND " + like(2, "n.nspname") + " AND " + like(3, "c.relname") + " AND " + like(4, "a.attname")
        + " ORDER BY \"TABLE_SCHEM\", \"TABLE_NAME\", \"ORDINAL_POSITION\"";

    private static final String PRIMARY_KEYS = "SELECT current_database() AS \"TABLE_CAT\", "
        + "n.nspname AS \"TABLE_SCHEM\", c.relname AS \"TABLE_NAME\", a.attname AS \"COLUMN_NAME\", "
        + "k.i::int2 AS \"KEY_SEQ\", k.conname AS \"PK_NAME\" FROM (SELECT con.conrelid, con.conname, con.conkey, "
        + "generate_series(1, array_upper(con.conkey, 1)) AS i FROM pg_catalog.pg_constraint con "
        + "WHERE con.contype = 'p') k JOIN pg_catalog.pg_class c ON c.oid = k.conrelid" + NAMESPACE + "c.relnamespace"
        + " JOIN pg_catalog.pg_attribute a ON a.attrelid = k.conrelid AND a.attnum = k.conkey[k.i] WHERE "
        + cat(1) + " AND " + eq(2, "n.nspname") + " AND " + eq(3, "c.relname")
        + " ORDER BY \"COLUMN_NAME\", \"TABLE_SCHEM\", \"TABLE_NAME\"";

    private static final String FOREIGN_KEYS = "SELECT current_database() AS \"PKTABLE_CAT\", "
        + "pn.nspname AS \"PKTABLE_SCHEM\", pc.relname AS \"PKTABLE_NAME\", pa.attname AS \"PKCOLUMN_NAME\", "
        + "current_database() AS \"FKTABLE_CAT\", fn.nspname AS \"FKTABLE_SCHEM\", fc.relname AS \"FKTABLE_NAME\", "
        + "fa.attname AS \"FKCOLUMN_NAME\", k.i::int2 AS \"KEY_SEQ\", " + rule("k.confupdtype")
        + " AS \"UPDATE_RULE\", " + rule("k.confdeltype") + " AS \"DELETE_RULE\", k.conname AS \"FK_NAME\", "
        + "ic.relname AS \"PK_NAME\", CASE WHEN k.condeferred THEN 5 WHEN k.condeferrable THEN 6 ELSE 7 END::int2 "
        + "AS \"DEFERRABILITY\" FROM (SELECT con.*, generate_series(1, array_upper(con.conkey, 1)) AS i"
        + " FROM pg_catalog.pg_constraint con WHERE con.contype = 'f') k"
        + " JOIN pg_catalog.pg_class fc ON fc.oid = k.conrelid"
        + " JOIN pg_catalog.pg_namespace fn ON fn.oid = fc.relnamespace"
        + " JOIN pg_catalog.pg_attribute fa ON fa.attrelid = k.conrelid AND fa.attnum = k.conkey[k.i]"
        + " JOIN pg_catalog.pg_class pc ON pc.oid = k.confrelid"
        + " JOIN pg_catalog.pg_namespace pn ON pn.oid = pc.relnamespace"
        + " JOIN pg_catalog.pg_attribute pa ON pa.attrelid = k.confrelid AND pa.attnum = k.confkey[k.i]"
        + " LEFT JOIN pg_catalog.pg_class ic ON ic.oid = k.conindid WHERE " + cat(1) + " AND " + eq(2, "pn.nspname")
        + " AND " + eq(3, "pc.relname") + " AND " + cat(4) + " AND " + eq(5, "fn.nspname") + " AND "
        + eq(6, "fc.relname") + " ORDER BY \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\", \"FK_NAME\"";

    private static final String TABLE_PRIVILEGES = "SELECT current_database() AS \"TABLE_CAT\", "
        + "n.nspname AS \"TABLE_SCHEM\", c.relname AS \"TABLE_NAME\", pg_get_userbyid(c.relowner) AS \"OWNER\", "
        + "c.relacl::text AS \"ACL\" FROM pg_catalog.pg_class c" + NAMESPACE + "c.relnamespace"
        + " WHERE c.relkind IN ('r', 'p', 'v', 'm', 'f') AND " + cat(1) + " AND " + like(2, "n.nspname") + " AND "
        + like(3, "c.relname") + " ORDER BY \"TABLE_SCHEM\", \"TABLE_NAME\"";

    private static final String PROCEDURES = "SELECT current_database() AS \"PROCEDURE_CAT\", "
        + "n.nspname AS \"PROCEDURE_SCHEM\", p.proname AS \"PROCEDURE_NAME\", NULL::text AS \"RESERVED1\", "
        + "NULL::text AS \"RESERVED2\", NULL::text AS \"RESERVED3\", "
        + "obj_description(p.oid, 'pg_proc') AS \"REMARKS\", CASE WHEN p.prorettype = 'pg_catalog.void'::regtype "
        + "THEN 1 ELSE 2 END::int2 AS \"PROCEDURE_TYPE\", " + SPECIFIC_NAME + " AS \"SPECIFIC_NAME\""
        + fromProc("") + " ORDER BY \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"SPECIFIC_NAME\"";

    private static final String FUNCTIONS = "SELECT current_database() AS \"FUNCTION_CAT\", "
        + "n.nspname AS \"FUNCTION_SCHEM\", p.proname AS \"FUNCTION_NAME\", "
        + "obj_description(p.oid, 'pg_proc') AS \"REMARKS\", "
        + "CASE WHEN p.proretset THEN 2 ELSE 1 END::int2 AS \"FUNCTION_TYPE\", " + SPECIFIC_NAME
        + " AS \"SPECIFIC_NAME\"" + fromProc("") + " ORDER BY \"FUNCTION_SCHEM\", \"FUNCTION_NAME\", \"SPECIFIC_NAME\"";

    /** One row per argument (p.i numbering them), then one "returnValue" row per function returning a value. */
    private static final String PROCEDURE_COLUMNS = "SELECT * FROM (" + procedureColumn(argName("p.i"),
        "CASE COALESCE(p.proargmodes[p.i], 'i') WHEN 'o' THEN 4 WHEN 'b' THEN 2 WHEN 't' THEN 3 ELSE 1 END",
        argType("p.i"), "p.i") + " FROM (SELECT p.oid, p.proname, p.pronamespace, p.proargnames, p.proargmodes, "
        + "p.proallargtypes, p.proargtypes, generate_series(1, " + ARG_COUNT + ") AS i FROM pg_catalog.pg_proc p) p"
        + NAMESPACE + "p.pronamespace LEFT JOIN pg_catalog.pg_type t ON t.oid = " + argType("p.i") + " WHERE "
        + cat(1) + " AND " + like(2, "n.nspname") + " AND " + like(3, "p.proname") + " UNION ALL "
        + procedureColumn("'returnValue'", "5", "p.prorettype", "0")
        + fromProc(" JOIN pg_catalog.pg_type t ON t.oid = p.prorettype") + " AND " + RETURNS_VALUE + ") q WHERE "
        + like(4, "\"COLUMN_NAME\"") + " ORDER BY \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"SPECIFIC_NAME\", "
        + "\"ORDINAL_POSITION\"";

    /**
     * One row per function for servers before 8.4. ARGS holds one entry per argument, entries split by chr(1)
     * and their fields (mode, DATA_TYPE, type name, name, 't' when the name matches $4) by chr(2); RETURN_ROW
     * tells whether the function gets a "returnValue" row.
     */
    private static final String OLD_PROCEDURE_COLUMNS = "SELECT current_database() AS \"PROCEDURE_CAT\", "
        + "n.nspname AS \"PROCEDURE_SCHEM\", p.proname AS \"PROCEDURE_NAME\", " + SPECIFIC_NAME
        + " AS \"SPECIFIC_NAME\", array_to_string(ARRAY(SELECT COALESCE(CAST(p.proargmodes[s.i] AS text), 'i')"
        + " || chr(2) || CAST(" + String.format(DATA_TYPE, argType("s.i")) + " AS text) || chr(2) || "
        + "COALESCE(CAST(t.typname AS text), '') || chr(2) || " + argName("s.i") + " || chr(2) || CASE WHEN "
        + like(4, argName("s.i")) + " THEN 't' ELSE 'f' END FROM generate_series(1, " + ARG_COUNT + ") s(i)"
        + " LEFT JOIN pg_catalog.pg_type t ON t.oid = " + argType("s.i") + " ORDER BY s.i), chr(1)) AS \"ARGS\", "
        + String.format(DATA_TYPE, "p.prorettype") + " AS \"RETURN_DATA_TYPE\", "
        + "rt.typname AS \"RETURN_TYPE_NAME\", (" + RETURNS_VALUE + " AND " + like(4, "'returnValue'")
        + ") AS \"RETURN_ROW\"" + fromProc(" LEFT JOIN pg_catalog.pg_type rt ON rt.oid = p.prorettype")
        + " ORDER BY \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"SPECIFIC_NAME\"";

    private PGCatalogQueryBuilder()
    {
    }

    /**
     * @param id The metadata kind; one of those the data engine answers with a catalog query.
     * @param restrictions The restrictions by argument tag; bound through getBindValues, not read here.
     * @param settings The connection settings (unused).
     * @return The catalog query for id.
     */
    public static String BuildCatalogQuery(
        MetadataSourceID id,
        Map<MetadataSourceColumnTag, String> restrictions,
        PGJDBCSettings settings)
    {
        switch (id)
        {
            case CATALOG_ONLY:
                return CATALOGS;
            case SCHEMA_ONLY:
                return SCHEMAS + " ORDER BY \"TABLE_CATALOG\", \"TABLE_SCHEM\"";
            case CATALOG_SCHEMA_ONLY:
                return SCHEMAS + " AND " + cat(1) + " AND " + like(2, "n.nspname")
                    + " ORDER BY \"TABLE_CATALOG\", \"TABLE_SCHEM\"";
            case TABLES:
                return TABLES;
            case COLUMNS:
                return COLUMNS;
            case PRIMARY_KEYS:
                return PRIMARY_KEYS;
            case FOREIGN_KEYS:
                return FOREIGN_KEYS;
            case TABLE_PRIVILEGES:
                return TABLE_PRIVILEGES;
            case PROCEDURES:
                return PROCEDURES;
            case PROCEDURE_COLUMNS:
                return PROCEDURE_COLUMNS;
            case FUNCTIONS_JDBC4:
                return FUNCTIONS;
            default:
                throw new IllegalArgumentException("No catalog query for " + id);
        }
    }

    /**
     * The PROCEDURE_COLUMNS query for servers before 8.4, read by PGProcedureColumnsMetadatSourceFromQuery.
     *
     * @param restrictions The restrictions by argument tag; bound through getBindValues, not read here.
     * @return The query.
     */
    public static String buildProcedureColumnsQueryForOldPostgres(Map<MetadataSourceColumnTag, String> restrictions)
    {
        return OLD_PROCEDURE_COLUMNS;
    }

    /**
     * @param id The metadata kind.
     * @param restrictions The restrictions by argument tag.
     * @return The UTF-8 bytes of each argument tag's restriction, in argument order; null where absent.
     */
    public static byte[][] getBindValues(MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions)
    {
        MetadataSourceColumnTag[] tags = id.getArgumentTags();
        byte[][] values = new byte[tags.length][];
        for (int i = 0; i < tags.length; ++i)
        {
            String value = (null == restrictions) ? null : restrictions.get(tags[i]);
            values[i] = (null == value) ? null : value.getBytes(StandardCharsets.UTF_8);
        }
        return values;
    }

    /** Restriction $i on the catalog, compared with the current database. */
    private static String cat(int i)
    {
        return "($" + i + "::text IS NULL OR $" + i + "::text = current_database())";
    }

    /** Restriction $i as a LIKE pattern on column. */
    private static String like(int i, String column)
    {
        return "($" + i + "::text IS NULL OR " + column + " LIKE $" + i + "::text)";
    }

    /** Restriction $i as an exact name of column. */
    private static String eq(int i, String column)
    {
        return "($" + i + "::text IS NULL OR " + column + " = $" + i + "::text)";
    }

    /** The DatabaseMetaData importedKey* rule of a foreign key action code. */
    private static String rule(String action)
    {
        return "CASE " + action + " WHEN 'c' THEN 0 WHEN 'r' THEN 1 WHEN 'n' THEN 2 WHEN 'd' THEN 4 ELSE 3 END::int2";
    }

    /** FROM pg_proc p and its namespace n with the given joins, WHERE the restrictions $1 to $3. */
    private static String fromProc(String joins)
    {
        return " FROM pg_catalog.pg_proc p" + NAMESPACE + "p.pronamespace" + joins + " WHERE " + cat(1) + " AND "
            + like(2, "n.nspname") + " AND " + like(3, "p.proname");
    }

    /** The select list of one PROCEDURE_COLUMNS row of function p whose type OID is typeOid and type is t. */
    private static String procedureColumn(String name, String columnType, String typeOid, String position)
    {
        return "SELECT current_database() AS \"PROCEDURE_CAT\", n.nspname AS \"PROCEDURE_SCHEM\", "
            + "p.proname AS \"PROCEDURE_NAME\", " + name + "::text AS \"COLUMN_NAME\", " + columnType
            + "::int2 AS \"COLUMN_TYPE\", " + String.format(DATA_TYPE, typeOid) + " AS \"DATA_TYPE\", "
            + "t.typname AS \"TYPE_NAME\", NULL::int4 AS \"PRECISION\", NULL::int4 AS \"LENGTH\", "
            + "NULL::int2 AS \"SCALE\", 10::int2 AS \"RADIX\", 2::int2 AS \"NULLABLE\", NULL::text AS \"REMARKS\", "
            + "NULL::text AS \"COLUMN_DEF\", NULL::int4 AS \"SQL_DATA_TYPE\", NULL::int4 AS \"SQL_DATETIME_SUB\", "
            + "NULL::int4 AS \"CHAR_OCTET_LENGTH\", " + position + "::int4 AS \"ORDINAL_POSITION\", "
            + "''::text AS \"IS_NULLABLE\", " + SPECIFIC_NAME + " AS \"SPECIFIC_NAME\"";
    }

    /** The type OID of argument i (1-based) of function p. */
    private static String argType(String i)
    {
        return "COALESCE(p.proallargtypes[" + i + "], p.proargtypes[" + i + " - 1])";
    }

    /** The name of argument i of function p, "$i" when unnamed. */
    private static String argName(String i)
    {
        return "COALESCE(NULLIF(p.proargnames[" + i + "], ''), '$' || CAST(" + i + " AS text))";
    }

    /** A CASE mapping the type OID at %1$s to its java.sql.Types code, OTHER for an unknown one. */
    private static String typeCase()
    {
        StringBuilder sql = new StringBuilder("CASE %1$s");
        for (int oid : PGDataTypeUtilities.KNOWN_OIDS)
        {
            sql.append(" WHEN ").append(oid).append(" THEN ").append(PGDataTypeUtilities.oidToSQLType(oid));
        }
        return sql.append(" ELSE 1111 END").toString();
    }
}
