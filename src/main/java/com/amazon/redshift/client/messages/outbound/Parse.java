/*
 * Writes a Parse message body: the statement name, the query text, then a 16-bit count and one
 * 32-bit type OID per listed parameter.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Parses a statement into a named prepared statement; parameter type OIDs may be given (0: unspecified).
 */
public class Parse extends AbstractOutboundMessage
{
    private final byte[] m_name;
    private final String m_query;
    private final List<Integer> m_typeOids;

    public Parse(byte[] name, String query, List<Integer> typeOids, ILogger log)
    {
        super('P');
        m_name = name;
        m_query = query;
        m_typeOids = typeOids;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        writeName(out, m_name);
        writeString(out, m_query);
        // A null list writes a zero count and no OIDs.
        out.writeShort((null == m_typeOids) ? 0 : m_typeOids.size());
        if (null != m_typeOids)
        {
            for (Integer oid : m_typeOids)
            {
                // A null entry writes 0, leaving that parameter's type unspecified, so a list of
                // [23, null] writes 2, 23, 0.
                out.writeInt((null == oid) ? 0 : oid);
            }
        }
    }
}
