/*
 * Builds the PostgreSQL frontend Terminate message, sent with type byte 'X', which ends the
 * session.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ends the session.
 */
public class Terminate extends AbstractOutboundMessage
{
    public Terminate(ILogger log)
    {
        super('X');
    }

    /**
     * Writes nothing, since Terminate carries no fields.
     */
    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
    }
}
