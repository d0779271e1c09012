package com.amazon.redshift.core;

/**
 * The settings of one connection.
 */
public class PGJDBCSettings
{
    /**
     * How the connection uses SSL.
     */
    public enum AuthMech
    {
        /** Plain connection only. */
        DISABLE,
        /** Plain first, SSL when the plain login fails. */
        ALLOW,
        /** SSL first, plain when the SSL login fails. */
        PREFER,
        /** SSL only, any server certificate. */
        REQUIRE,
        /** SSL only, the server certificate checked against the trust store. */
        VERIFY_CA,
        /** SSL only, the server certificate checked against the trust store. */
        VERIFY_FULL
    }

    public AuthMech m_authMech = AuthMech.DISABLE;
    public String m_host = "localhost";
    public int m_port = 5432;
    public String m_username;
    /** The database the session opens; null opens the user's own. */
    public String m_Schema;
    public String m_password;
    /** Time-out of the socket connect and of each wait during login, 0 for none. */
    public int m_loginTimeoutMS = 0;
    /** How long an operation waits for the server's answer before the connection fails, 0 for ever. */
    public int m_socketTimeoutMS = 0;
    /** Rows held per pipeline in blocking rows mode, 0 to hold them all. */
    public int m_nRowMode = 0;
    /** The least severe notice passed on: a severity name, such as NOTICE. */
    public String m_filterLevel = "NOTICE";
    public int m_newTCPConnectionKeepAliveMinutes = 0;
    /** Whether the server certificate is checked; the connection sets it from m_authMech. */
    public boolean m_validate = false;
}
