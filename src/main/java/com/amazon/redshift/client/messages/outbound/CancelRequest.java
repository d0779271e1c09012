package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sent on a new connection, asks the server to cancel what the session of the key data runs.
 */
public class CancelRequest extends AbstractOutboundMessage
{
    private static final int CANCEL_REQUEST_CODE = 80877102;

    private final KeyData m_keyData;

    public CancelRequest(KeyData keyData, ILogger log)
    {
        super('\0');
        m_keyData = keyData;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        out.writeInt(CANCEL_REQUEST_CODE);
        out.writeInt(m_keyData.getProcessId());
        out.writeInt(m_keyData.getSecretKey());
    }
}
