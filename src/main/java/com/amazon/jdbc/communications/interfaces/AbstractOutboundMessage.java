package com.amazon.jdbc.communications.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A message sent to the server: a type byte (left out by the start-up messages), a 32-bit length that
 * counts itself, then the body.
 */
public abstract class AbstractOutboundMessage
{
    /** The type byte, 0 for the untyped start-up messages. */
    private final byte m_type;

    protected AbstractOutboundMessage(char type)
    {
        m_type = (byte) type;
    }

    /**
     * Writes the body of the message.
     */
    protected abstract void writeBody(DataOutputStream out) throws IOException;

    /**
     * Appends the whole message to the stream.
     */
    public void serialize(ByteArrayOutputStream out) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(new DataOutputStream(body));
        DataOutputStream data = new DataOutputStream(out);
        if (0 != m_type)
        {
            data.writeByte(m_type);
        }
        data.writeInt(body.size() + 4);
        body.writeTo(out);
    }

    /**
     * Writes the text as UTF-8 followed by a zero byte.
     */
    protected static void writeString(DataOutputStream out, String text) throws IOException
    {
        writeName(out, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the name followed by a zero byte; null writes the empty name.
     */
    protected static void writeName(DataOutputStream out, byte[] name) throws IOException
    {
        if (null != name)
        {
            out.write(name);
        }
        out.writeByte(0);
    }
}
