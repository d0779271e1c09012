/*
 * Decodes an authentication message body. It reads the request code first, then a four-byte salt
 * only for an MD5 request. The accessors compare the code with the named constants so a caller can
 * choose its reply.
 */
package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.nio.ByteBuffer;

/**
 * An authentication request of the server, or its confirmation that the login succeeded.
 */
public class Authentication implements IInboundMessage
{
    private static final int OK = 0;
    private static final int CLEARTEXT_PASSWORD = 3;
    private static final int MD5_PASSWORD = 5;
    private static final String[] NAMES = { "Ok", "", "KerberosV5", "CleartextPassword", "", "MD5Password",
        "SCMCredential", "GSS", "GSSContinue", "SSPI", "SASL", "SASLContinue", "SASLFinal" };

    private final int m_type;
    private final byte[] m_salt = new byte[4];

    public Authentication(ByteBuffer body)
    {
        m_type = body.getInt();
        // Only the MD5 request carries a salt; for every other code the array is left unfilled.
        if (MD5_PASSWORD == m_type)
        {
            body.get(m_salt);
        }
    }

    public boolean isAuthenticationOK()
    {
        return OK == m_type;
    }

    public boolean isClearTextPasswordRequired()
    {
        return CLEARTEXT_PASSWORD == m_type;
    }

    public boolean isMD5PasswordRequired()
    {
        return MD5_PASSWORD == m_type;
    }

    public byte[] getMD5SaltKey()
    {
        return m_salt;
    }

    @Override
    public String toString()
    {
        // Codes past the end of the table get an empty name, so code 5 prints as
        // AuthenticationMD5Password (5) and code 20 as Authentication (20).
        String name = (m_type < NAMES.length) ? NAMES[m_type] : "";
        return "Authentication" + name + " (" + m_type + ")";
    }
}
