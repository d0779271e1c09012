/*
 * Reads the rows of one operation of a PGMessagingContext one at a time and turns each column's
 * text into a typed DataWrapper value. hasMoreRows asks the context about the next row and caches
 * the answer. moveToNextRow uses that answer and takes the context's current data row. getData
 * builds a table of column types from the row description on its first call. It needs a row from a
 * moveToNextRow that returned true. close passes the rest of the operation to the context's
 * closeBatch.
 */
package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of one operation of a messaging context, read as they arrive. Each value comes as text
 * and is stored typed by its column's type OID.
 */
public class PGResultSet implements IResultSet
{
    /** A timestamp, then the zone offset that timestamptz values carry. */
    private static final Pattern TIMESTAMP = Pattern.compile("(\\S+ [^+-]+)([+-].*)?");

    private final PGMessagingContext m_context;
    private final int m_index;
    private final ILogger m_log;
    /** The SQL type of each column, read from the row description on first use. */
    private int[] m_sqlTypes;
    private DataRow m_row;
    /** Whether a next row was found ahead of moveToNextRow; null when not looked for yet. */
    private Boolean m_hasNext;

    public PGResultSet(PGMessagingContext context, int index, ILogger log)
    {
        m_context = context;
        m_index = index;
        m_log = log;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        if (null == m_hasNext)
        {
            // Only the first call for each row reaches the context; later calls return the cached
            // answer until moveToNextRow clears it.
            m_hasNext = m_context.doMoveToNextRow(m_index);
        }
        return m_hasNext;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        boolean moved = hasMoreRows();
        // Clearing the cache makes the next hasMoreRows call look one row further ahead.
        m_hasNext = null;
        // After the last row m_row is null, so getData is only valid between a successful move and
        // the next move.
        m_row = moved ? m_context.m_currentDataRow : null;
        return moved;
    }

    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException
    {
        // The type table is filled once per result set and indexed by the same 0-based column
        // number as the row.
        if (null == m_sqlTypes)
        {
            RowDescription.FieldDescription[] fields = m_context.getRowDescription(m_index).getFieldDescriptions();
            m_sqlTypes = new int[fields.length];
            for (int i = 0; i < fields.length; i++)
            {
                m_sqlTypes[i] = PGDataTypeUtilities.oidToSQLType(fields[i].getDataTypeObjectID());
            }
        }
        byte[] value = m_row.getColumn(column);
        int type = m_sqlTypes[column];
        if (null == value)
        {
            data.setNull(type);
            // false is returned for NULL and non-NULL values alike, because each value is stored
            // whole; offset and maxSize are not used.
            return false;
        }
        String text = new String(value, StandardCharsets.UTF_8);
        try
        {
            // Parse errors from store are RuntimeExceptions, such as NumberFormatException,
            // IllegalArgumentException or DateTimeParseException; they are rethrown as an
            // ErrorException that carries the offending text and the original cause.
            store(type, text, data);
        }
        catch (RuntimeException failure)
        {
            ErrorException exp = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.PG_QUERY_DATA_RETRIEVE_ERR.name(), text);
            exp.initCause(failure);
            throw exp;
        }
        return false;
    }

    /**
     * Reads through the rest of the operation's messages.
     */
    @Override
    public void close()
    {
        m_context.closeBatch(m_index);
    }

    private static void store(int type, String text, DataWrapper data)
    {
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                // Only the exact text "t" is true; "f", "true" or any other text gives false.
                data.setBoolean("t".equals(text));
                break;
            case Types.SMALLINT:
                data.setSmallInt(Integer.parseInt(text));
                break;
            case Types.INTEGER:
                // INTEGER values are parsed and stored as long.
                data.setInteger(Long.parseLong(text));
                break;
            case Types.BIGINT:
                data.setBigInt(Long.parseLong(text));
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                data.setNumeric(new BigDecimal(text));
                break;
            case Types.REAL:
                data.setReal(Float.parseFloat(text));
                break;
            case Types.DOUBLE:
                data.setDouble(Double.parseDouble(text));
                break;
            case Types.DATE:
                data.setDate(Date.valueOf(text));
                break;
            // For "12:30:00+05" the split keeps "12:30:00", so the offset is dropped rather than
            // applied.
            case Types.TIME:
                // timetz values end with a zone offset, which a time has no place for.
                data.setTime(Time.valueOf(LocalTime.parse(text.split("[+-]")[0])));
                break;
            case Types.TIMESTAMP:
            {
                Matcher matcher = TIMESTAMP.matcher(text);
                // Text without an offset, or text not fitting the pattern, goes to
                // Timestamp.valueOf, which reads it in the JVM default time zone.
                if (!matcher.matches() || null == matcher.group(2))
                {
                    data.setTimestamp(Timestamp.valueOf(text));
                }
                else
                {
                    // With a time of "10:00:00" and group 2 "+02", the space becomes 'T' and the
                    // offset is applied, giving the instant 08:00:00 UTC.
                    LocalDateTime local = LocalDateTime.parse(matcher.group(1).replace(' ', 'T'));
                    data.setTimestamp(Timestamp.from(local.toInstant(ZoneOffset.of(matcher.group(2)))));
                }
                break;
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            {
                // bytea comes as \x and two hex digits a byte.
                byte[] bytes = new byte[(text.length() - 2) / 2];
                for (int i = 0; i < bytes.length; i++)
                {
                    // For "\x0aff" the length is 6, so (6 - 2) / 2 = 2 bytes: 0x0a, then 0xff,
                    // which the cast makes -1.
                    bytes[i] = (byte) Integer.parseInt(text.substring(2 + 2 * i, 4 + 2 * i), 16);
                }
                data.setBinary(bytes);
                break;
            }
            case Types.CHAR:
                data.setChar(text);
                break;
            default:
                // Every type not listed above, text included, is stored as VARCHAR text.
                data.setVarChar(text);
                break;
        }
    }
}
