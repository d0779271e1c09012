package com.amazon.redshift.dataengine.metadata;

import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.dataengine.PGResultSet;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * getProcedureColumns rows for servers before 8.4: expands the one row per function of
 * PGCatalogQueryBuilder.buildProcedureColumnsQueryForOldPostgres into the rows the newer PROCEDURE_COLUMNS
 * query gives: a "returnValue" row when RETURN_ROW is set, then one row per argument whose name matched.
 */
public class PGProcedureColumnsMetadatSourceFromQuery extends PGLocalMetadataSource
{
    private static final String[] NAMES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME",
        "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS",
        "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
        "SPECIFIC_NAME" };

    private static final int[] TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.SMALLINT, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT,
        Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
        Types.VARCHAR, Types.VARCHAR };

    /** Argument modes; at the same index, their procedureColumn* COLUMN_TYPE (anything else is IN). */
    private static final String MODES = "bot";
    private static final int[] COLUMN_TYPES = { 2, 4, 3 };

    /**
     * @param context The context the old-server PROCEDURE_COLUMNS query ran on.
     * @param index The operation of the query in the context.
     * @param log The logger.
     * @throws ErrorException When the query failed.
     */
    public PGProcedureColumnsMetadatSourceFromQuery(PGMessagingContext context, int index, ILogger log)
        throws ErrorException
    {
        super(NAMES, TYPES);
        LogUtilities.logFunctionEntrance(log, context, index);
        PGResultSet result = new PGResultSet(context, index, log);
        try
        {
            while (result.moveToNextRow())
            {
                String[] function = { readText(result, 0), readText(result, 1), readText(result, 2),
                    readText(result, 3) };
                if (readText(result, 7).startsWith("t"))
                {
                    addRow(function, "returnValue", 5, readText(result, 5), readText(result, 6), 0);
                }
                String args = readText(result, 4);
                String[] entries = (null == args || args.isEmpty()) ? new String[0] : args.split("\u0001", -1);
                for (int i = 0; i < entries.length; ++i)
                {
                    // mode, DATA_TYPE, type name, name, 't' when the name matched the COLUMN_NAME pattern.
                    String[] fields = entries[i].split("\u0002", -1);
                    if ("t".equals(fields[4]))
                    {
                        int mode = MODES.indexOf(fields[0]);
                        addRow(function, fields[3], (0 > mode) ? 1 : COLUMN_TYPES[mode], fields[1], fields[2], i + 1);
                    }
                }
            }
        }
        finally
        {
            result.close();
        }
    }

    /** Adds the row of one argument or result of function (catalog, schema, name, specific name). */
    private void addRow(String[] function, String name, int columnType, String dataType, String typeName,
        int position)
    {
        m_rows.add(new Object[] { function[0], function[1], function[2], name, columnType,
            Integer.valueOf(dataType), (null == typeName || typeName.isEmpty()) ? null : typeName, null, null, null,
            10, 2, null, null, null, null, null, position, "", function[3] });
    }
}
