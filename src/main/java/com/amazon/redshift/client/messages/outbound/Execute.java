/*
 * Writes an Execute message body: the portal name followed by the 32-bit row limit given to the
 * constructor.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runs a bound portal, returning at most maxRows rows (0: all).
 */
public class Execute extends AbstractOutboundMessage
{
    private final byte[] m_portal;
    private final int m_maxRows;

    public Execute(byte[] portal, int maxRows, ILogger log)
    {
        super('E');
        m_portal = portal;
        m_maxRows = maxRows;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        writeName(out, m_portal);
        // A limit of 10 lets the server stop after ten rows and send PortalSuspended, which the
        // inbound handler files as a CloseComplete.
        out.writeInt(m_maxRows);
    }
}
