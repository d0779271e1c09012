package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.nio.ByteBuffer;

/**
 * One row of a result, each column's value as the server sent it.
 */
public class DataRow implements IInboundMessage
{
    private final byte[][] m_columns;

    public DataRow(ByteBuffer body)
    {
        m_columns = new byte[body.getShort()][];
        for (int i = 0; i < m_columns.length; i++)
        {
            int length = body.getInt();
            if (0 <= length)
            {
                m_columns[i] = new byte[length];
                body.get(m_columns[i]);
            }
        }
    }

    /**
     * @return the column's value (0-based), null for NULL
     */
    public byte[] getColumn(int column)
    {
        return m_columns[column];
    }
}
