package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the server whether it takes SSL; it answers with one byte, S or N.
 */
public class SSLRequest extends AbstractOutboundMessage
{
    private static final int SSL_REQUEST_CODE = 80877103;

    public SSLRequest(ILogger log)
    {
        super('\0');
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        out.writeInt(SSL_REQUEST_CODE);
    }
}
