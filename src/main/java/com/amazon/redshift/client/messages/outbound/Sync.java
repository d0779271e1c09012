/*
 * Builds the PostgreSQL frontend Sync message, sent with type byte 'S', that closes an
 * extended-query cycle.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ends an extended-query cycle; the server answers with ReadyForQuery.
 */
public class Sync extends AbstractOutboundMessage
{
    public Sync(ILogger log)
    {
        super('S');
    }

    /**
     * Writes nothing, since Sync carries no fields.
     */
    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
    }
}
