/*
 * Builds getTypeInfo rows for a fixed list of types without a server round trip. Each TYPE_ROWS
 * entry is expanded into an 18-column row that lines up with NAMES and TYPES. Its OID is converted
 * to a java.sql.Types code for DATA_TYPE. The rows go into the inherited m_rows list that
 * PGLocalMetadataSource serves, and are then sorted by that code.
 */
package com.amazon.redshift.dataengine.metadata;

import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;

import java.sql.Types;
import java.util.Comparator;

/**
 * getTypeInfo rows for the common PostgreSQL types, built without asking the server, ordered by DATA_TYPE
 * and then by how closely the type maps to it.
 */
public class PGJDBCTypeInfoMetadataSource extends PGLocalMetadataSource
{
    /**
     * NAMES, TYPES and each built row must keep the same 18 positions, because getMetadata looks a
     * tag up by its index in NAMES.
     */
    private static final String[] NAMES = { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX",
        "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE",
        "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE",
        "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };

    private static final int[] TYPES = { Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
        Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.BOOLEAN, Types.SMALLINT, Types.BOOLEAN, Types.BOOLEAN,
        Types.BOOLEAN, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.INTEGER, Types.INTEGER, Types.INTEGER };

    /**
     * Name, OID, precision, literal quote, create parameters, maximum scale and flags (c: case sensitive
     * character type, n: number with radix 10, u: unsigned), closest mapping first within a DATA_TYPE.
     */
    private static final Object[][] TYPE_ROWS = {
        { "bool", 16, 1, null, null, 0, "" },
        { "bytea", 17, 2147483647, "'", null, 0, "" },
        { "bpchar", 1042, 10485760, "'", "length", 0, "c" },
        { "char", 18, 1, "'", null, 0, "c" },
        { "numeric", 1700, 1000, null, "precision,scale", 1000, "n" },
        { "int4", 23, 10, null, null, 0, "n" },
        { "int2", 21, 5, null, null, 0, "n" },
        { "float4", 700, 8, null, null, 0, "n" },
        { "float8", 701, 17, null, null, 0, "n" },
        { "varchar", 1043, 10485760, "'", "max length", 0, "c" },
        { "text", 25, 2147483647, "'", null, 0, "c" },
        { "name", 19, 63, "'", null, 0, "c" },
        { "int8", 20, 19, null, null, 0, "n" },
        { "oid", 26, 10, null, null, 0, "nu" },
        { "date", 1082, 13, "'", null, 0, "" },
        { "time", 1083, 15, "'", "precision", 6, "" },
        { "timetz", 1266, 21, "'", "precision", 6, "" },
        { "timestamp", 1114, 29, "'", "precision", 6, "" },
        { "timestamptz", 1184, 35, "'", "precision", 6, "" } };

    /**
     * @param log The logger.
     */
    public PGJDBCTypeInfoMetadataSource(ILogger log)
    {
        super(NAMES, TYPES);
        LogUtilities.logFunctionEntrance(log);
        for (Object[] type : TYPE_ROWS)
        {
            // The flag letters decide four columns. 'c' sets CASE_SENSITIVE and SEARCHABLE 3,
            // otherwise SEARCHABLE is 2. 'u' sets UNSIGNED_ATTRIBUTE. 'n' sets NUM_PREC_RADIX to
            // 10, otherwise it is null.
            String flags = (String) type[6];
            boolean text = flags.contains("c");
            // type[3] fills both LITERAL_PREFIX and LITERAL_SUFFIX, and NULLABLE is always 1. For
            // "varchar" this gives quote prefix and suffix, CREATE_PARAMS "max length",
            // CASE_SENSITIVE true, SEARCHABLE 3 and NUM_PREC_RADIX null.
            m_rows.add(new Object[] { type[0], PGDataTypeUtilities.oidToSQLType((Integer) type[1]), type[2], type[3],
                type[3], type[4], 1, text, text ? 3 : 2, flags.contains("u"), false, false, null, 0, type[5], null,
                null, flags.contains("n") ? 10 : null });
        }
        // List.sort is stable, so entries that map to the same DATA_TYPE keep their TYPE_ROWS
        // order and the closest mapping stays first.
        m_rows.sort(Comparator.comparingInt((Object[] row) -> (Integer) row[1]));
    }
}
