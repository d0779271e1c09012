package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the server to send what it holds for the client.
 */
public class Flush extends AbstractOutboundMessage
{
    public Flush(ILogger log)
    {
        super('H');
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
    }
}
