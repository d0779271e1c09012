/*
 * Writes a Describe message body: a one-byte target kind followed by the name, asking the server
 * to describe a portal or a prepared statement.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the description of a portal or prepared statement.
 */
public class Describe extends AbstractOutboundMessage
{
    /**
     * What the name refers to.
     */
    public enum DescribeType
    {
        PORTAL, PREPARED_STATEMENT
    }

    private final byte[] m_name;
    private final DescribeType m_type;

    public Describe(byte[] name, DescribeType type, ILogger log)
    {
        super('D');
        m_name = name;
        m_type = type;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        // 'P' is written only for PORTAL; PREPARED_STATEMENT or a null type writes 'S'.
        out.writeByte((DescribeType.PORTAL == m_type) ? 'P' : 'S');
        writeName(out, m_name);
    }
}
