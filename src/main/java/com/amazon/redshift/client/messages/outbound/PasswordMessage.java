package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The password, in clear or as an MD5 digest, answering the server's request.
 */
public class PasswordMessage extends AbstractOutboundMessage
{
    private final String m_password;

    public PasswordMessage(String password, ILogger log)
    {
        super('p');
        m_password = password;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        writeString(out, m_password);
    }
}
