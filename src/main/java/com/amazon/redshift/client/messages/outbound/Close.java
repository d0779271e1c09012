/*
 * Writes a Close message body: one byte choosing a portal or a prepared statement, then the name
 * as the base class writes it.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Closes a portal or prepared statement.
 */
public class Close extends AbstractOutboundMessage
{
    /**
     * What the name refers to.
     */
    public enum CloseType
    {
        PORTAL, PREPARED_STATEMENT
    }

    private final byte[] m_name;
    private final CloseType m_type;

    public Close(byte[] name, CloseType type, ILogger log)
    {
        super('C');
        m_name = name;
        m_type = type;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        // Only PORTAL writes 'P'; PREPARED_STATEMENT or a null type writes 'S'.
        out.writeByte((CloseType.PORTAL == m_type) ? 'P' : 'S');
        writeName(out, m_name);
    }
}
