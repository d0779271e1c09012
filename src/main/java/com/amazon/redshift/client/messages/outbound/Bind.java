/*
 * Writes a Bind message body in this order: the portal and statement names, the parameter format
 * codes, the parameter values each preceded by its length, then the result format codes. A null
 * array writes a zero count.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Binds parameter values to a prepared statement, making a portal.
 */
public class Bind extends AbstractOutboundMessage
{
    private final byte[] m_portal;
    private final byte[] m_statement;
    private final short[] m_formats;
    private final byte[][] m_values;
    private final short[] m_resultFormats;

    public Bind(byte[] portal, byte[] statement, short[] formats, byte[][] values, short[] resultFormats, ILogger log)
    {
        super('B');
        m_portal = portal;
        m_statement = statement;
        m_formats = formats;
        m_values = values;
        m_resultFormats = resultFormats;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        writeName(out, m_portal);
        writeName(out, m_statement);
        writeShorts(out, m_formats);
        // The value count is written apart from the format count, so a null format array with two
        // values writes 0 and then 2.
        out.writeShort((null == m_values) ? 0 : m_values.length);
        if (null != m_values)
        {
            for (byte[] value : m_values)
            {
                // A null value is SQL NULL.
                out.writeInt((null == value) ? -1 : value.length);
                // Only a non-null value is followed by bytes: a three-byte value writes 3 and then
                // its three bytes, while -1 has none.
                if (null != value)
                {
                    out.write(value);
                }
            }
        }
        // Result format codes use the same count-then-codes layout as the parameter formats.
        writeShorts(out, m_resultFormats);
    }

    /**
     * Writes a count and the format codes; null writes none, which means text for all.
     */
    private static void writeShorts(DataOutputStream out, short[] codes) throws IOException
    {
        out.writeShort((null == codes) ? 0 : codes.length);
        if (null != codes)
        {
            for (short code : codes)
            {
                out.writeShort(code);
            }
        }
    }
}
