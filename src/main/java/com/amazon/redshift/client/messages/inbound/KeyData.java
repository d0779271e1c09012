package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.nio.ByteBuffer;

/**
 * The back end's process id and secret key, which a cancel request quotes.
 */
public class KeyData implements IInboundMessage
{
    private final int m_processId;
    private final int m_secretKey;

    public KeyData(ByteBuffer body)
    {
        m_processId = body.getInt();
        m_secretKey = body.getInt();
    }

    public int getProcessId()
    {
        return m_processId;
    }

    public int getSecretKey()
    {
        return m_secretKey;
    }
}
