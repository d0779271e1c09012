package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.nio.ByteBuffer;

/**
 * A statement finished; its tag names the command and, for most commands, the rows it touched.
 */
public class CommandComplete implements IInboundMessage
{
    private final String m_tag;

    public CommandComplete(ByteBuffer body)
    {
        m_tag = ErrorResponse.readString(body);
    }

    /**
     * @return the row count that ends the tag (INSERT 0 5, UPDATE 2, SELECT 3 ...), 0 for a command
     *         without one.
     */
    public long getNumRows()
    {
        String last = m_tag.substring(m_tag.lastIndexOf(' ') + 1);
        return last.matches("\\d+") ? Long.parseLong(last) : 0;
    }

    @Override
    public String toString()
    {
        return m_tag;
    }
}
