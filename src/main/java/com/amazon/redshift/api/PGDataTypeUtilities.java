package com.amazon.redshift.api;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

/**
 * Conversions between server type OIDs, JDBC types and the text form of parameter values.
 */
public final class PGDataTypeUtilities
{
    /** The type OIDs this class maps to a JDBC type other than OTHER. */
    public static final int[] KNOWN_OIDS =
        { 16, 17, 18, 19, 20, 21, 23, 25, 26, 700, 701, 1042, 1043, 1082, 1083, 1114, 1184, 1266, 1700 };

    /** The JDBC type of each entry of KNOWN_OIDS. */
    private static final int[] s_sqlTypes =
    {
        Types.BOOLEAN, Types.BINARY, Types.CHAR, Types.VARCHAR, Types.BIGINT, Types.SMALLINT,
        Types.INTEGER, Types.VARCHAR, Types.BIGINT, Types.REAL, Types.DOUBLE, Types.CHAR,
        Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIME,
        Types.NUMERIC
    };

    private static final byte[] s_hexDigits = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private PGDataTypeUtilities()
    {
    }

    /**
     * @param oid A server type OID.
     * @return Its java.sql.Types code; OTHER for a type not in KNOWN_OIDS.
     */
    public static int oidToSQLType(int oid)
    {
        for (int i = 0; i < KNOWN_OIDS.length; ++i)
        {
            if (KNOWN_OIDS[i] == oid)
            {
                return s_sqlTypes[i];
            }
        }
        return Types.OTHER;
    }

    /**
     * @param sqlType A java.sql.Types code.
     * @return The server type OID for it; 0 (unspecified) for a type without one.
     */
    public static int SQLTypeToOid(short sqlType)
    {
        switch (sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return 16;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return 17;
            case Types.BIGINT:
                return 20;
            case Types.TINYINT:
            case Types.SMALLINT:
                return 21;
            case Types.INTEGER:
                return 23;
            case Types.LONGVARCHAR:
                return 25;
            case Types.REAL:
                return 700;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 701;
            case Types.CHAR:
                return 1042;
            case Types.VARCHAR:
                return 1043;
            case Types.DATE:
                return 1082;
            case Types.TIME:
                return 1083;
            case Types.TIMESTAMP:
                return 1114;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 1184;
            case Types.TIME_WITH_TIMEZONE:
                return 1266;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 1700;
            default:
                return 0;
        }
    }

    /**
     * Creates the metadata of an input parameter of the given server type.
     */
    public static PGParameterMetadata createParameter(int oid, int parameterNumber, PGMessagingContext context)
        throws NumericOverflowException
    {
        return new PGParameterMetadata(parameterNumber, ParameterType.INPUT, oidToSQLType(oid), context);
    }

    /**
     * @param data A parameter value.
     * @return Its PostgreSQL text input form in UTF-8; null for no value or SQL NULL.
     */
    public static byte[] toUTF8ByteArray(DataWrapper data)
    {
        if (null == data || data.isNull() || null == data.getObject())
        {
            return null;
        }
        Object value = data.getObject();
        String text;
        if (value instanceof byte[])
        {
            text = "\\x" + new String(toHexString((byte[]) value), StandardCharsets.US_ASCII);
        }
        else if (value instanceof BigDecimal)
        {
            text = ((BigDecimal) value).toPlainString();
        }
        else
        {
            // Boolean gives "true"/"false"; dates, times and numbers give their text input forms.
            text = value.toString();
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param bytes The bytes to print.
     * @return Their lower-case hex digits as ASCII bytes, two per byte.
     */
    public static byte[] toHexString(byte[] bytes)
    {
        byte[] hex = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i)
        {
            hex[2 * i] = s_hexDigits[(bytes[i] >> 4) & 0xF];
            hex[2 * i + 1] = s_hexDigits[bytes[i] & 0xF];
        }
        return hex;
    }
}
