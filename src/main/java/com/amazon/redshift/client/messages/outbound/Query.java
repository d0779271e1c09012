package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A simple query: the server parses, runs and answers every statement of the text.
 */
public class Query extends AbstractOutboundMessage
{
    private final String m_query;

    public Query(String query, ILogger log)
    {
        super('Q');
        m_query = query;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        writeString(out, m_query);
    }
}
