package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;

/**
 * An error the server reports: its fields, keyed by their one-letter codes.
 */
public class ErrorResponse implements IInboundMessage
{
    /**
     * The severities the server uses, the most severe first.
     */
    public enum Severity
    {
        FATAL, PANIC, ERROR, WARNING, NOTICE, LOG, INFO, DEBUG
    }

    private final Map<Character, String> m_fields = new HashMap<>();

    /**
     * Reads the fields of the message body, which starts at the buffer's position.
     *
     * @param length the message length, which counts its own four bytes
     */
    public ErrorResponse(ByteBuffer body, int length, ILogger log)
    {
        int end = body.position() + length - 4;
        while (body.position() < end)
        {
            byte code = body.get();
            if (0 == code)
            {
                break;
            }
            m_fields.put((char) code, readString(body));
        }
    }

    /**
     * @return the severity, from the untranslated field when the server sends one
     */
    public Severity getTranslateSeverity()
    {
        String severity = m_fields.getOrDefault('V', m_fields.getOrDefault('S', ""));
        for (Severity value : Severity.values())
        {
            if (severity.startsWith(value.name()))
            {
                return value;
            }
        }
        return Severity.ERROR;
    }

    public String getMessage()
    {
        return m_fields.get('M');
    }

    public ErrorException toErrorException()
    {
        return PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
            PGJDBCMessageKey.PG_GENERAL_ERR.name(), toString());
    }

    public SQLWarning toWarning()
    {
        return new SQLWarning(toString(), m_fields.get('C'));
    }

    @Override
    public String toString()
    {
        return getTranslateSeverity() + ": " + getMessage();
    }

    /**
     * Reads a zero-terminated UTF-8 string.
     */
    public static String readString(ByteBuffer buffer)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte b = buffer.get(); 0 != b; b = buffer.get())
        {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
