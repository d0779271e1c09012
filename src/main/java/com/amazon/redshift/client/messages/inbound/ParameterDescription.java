/*
 * Decodes a parameter description body: a 16-bit count, then one 32-bit type OID per parameter,
 * stored in the order the server sends them.
 */
package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.nio.ByteBuffer;

/**
 * The types of a prepared statement's parameters.
 */
public class ParameterDescription implements IInboundMessage
{
    private final int[] m_oids;

    public ParameterDescription(ByteBuffer body)
    {
        m_oids = new int[body.getShort()];
        for (int i = 0; i < m_oids.length; i++)
        {
            m_oids[i] = body.getInt();
        }
    }

    public int[] getParameterDataTypeOIDs()
    {
        return m_oids;
    }
}
