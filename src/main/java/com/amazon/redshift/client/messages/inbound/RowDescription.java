package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.nio.ByteBuffer;

/**
 * The columns of the rows that follow.
 */
public class RowDescription implements IInboundMessage
{
    private final FieldDescription[] m_fields;

    public RowDescription(ByteBuffer body)
    {
        m_fields = new FieldDescription[body.getShort()];
        for (int i = 0; i < m_fields.length; i++)
        {
            String name = ErrorResponse.readString(body);
            // Skip the table oid and column number; the type size, modifier and format follow the type.
            body.position(body.position() + 6);
            m_fields[i] = new FieldDescription(name, body.getInt());
            body.position(body.position() + 8);
        }
    }

    public int getNumberOfFields()
    {
        return m_fields.length;
    }

    public FieldDescription[] getFieldDescriptions()
    {
        return m_fields;
    }

    /**
     * One column: its name and type.
     */
    public static class FieldDescription
    {
        private final String m_name;
        private final int m_dataTypeObjectID;

        FieldDescription(String name, int dataTypeObjectID)
        {
            m_name = name;
            m_dataTypeObjectID = dataTypeObjectID;
        }

        public String getName()
        {
            return m_name;
        }

        public int getDataTypeObjectID()
        {
            return m_dataTypeObjectID;
        }
    }
}
