package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.support.ILogger;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Opens a protocol 3.0 session for the user on the database (the user's own when null).
 */
public class Startup extends AbstractOutboundMessage
{
    private static final int PROTOCOL_VERSION_3 = 196608;

    private final String m_user;
    private final String m_database;

    public Startup(String user, String database, ILogger log)
    {
        super('\0');
        m_user = user;
        m_database = database;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException
    {
        out.writeInt(PROTOCOL_VERSION_3);
        writeString(out, "user");
        writeString(out, m_user);
        if (null != m_database)
        {
            writeString(out, "database");
            writeString(out, m_database);
        }
        // Values are read and written as UTF-8.
        writeString(out, "client_encoding");
        writeString(out, "UTF8");
        out.writeByte(0);
    }
}
