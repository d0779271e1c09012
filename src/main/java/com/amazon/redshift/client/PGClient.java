package com.amazon.redshift.client;

import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.jdbc.communications.InboundMessagesThread;
import com.amazon.jdbc.communications.channels.AbstractMessagesSocketChannel;
import com.amazon.jdbc.communications.channels.MessagesSocketChannel;
import com.amazon.jdbc.communications.channels.SSLMessagesSocketChannel;
import com.amazon.jdbc.communications.exceptions.MessagesFrameworkMessageKey;
import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.messages.OperationMetadataImpl;
import com.amazon.redshift.client.messages.inbound.Authentication;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.client.messages.inbound.ParameterDescription;
import com.amazon.redshift.client.messages.outbound.Bind;
import com.amazon.redshift.client.messages.outbound.CancelRequest;
import com.amazon.redshift.client.messages.outbound.Close;
import com.amazon.redshift.client.messages.outbound.Describe;
import com.amazon.redshift.client.messages.outbound.Execute;
import com.amazon.redshift.client.messages.outbound.Flush;
import com.amazon.redshift.client.messages.outbound.Parse;
import com.amazon.redshift.client.messages.outbound.PasswordMessage;
import com.amazon.redshift.client.messages.outbound.Query;
import com.amazon.redshift.client.messages.outbound.SSLRequest;
import com.amazon.redshift.client.messages.outbound.Startup;
import com.amazon.redshift.client.messages.outbound.Sync;
import com.amazon.redshift.client.messages.outbound.Terminate;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.redshift.ssl.NonValidatingFactory;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogLevel;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * This is the core communication handler responsible for processing the 
 * PostgreSQL wire Protocol.
 */
public class PGClient implements SocketCloseListener, PGConstants
{
    private static final String SYNTHETIC_PREPARED_STATEMENT_NAME_SEED = 
        "PGJDBCSTMT";

    private static final String SYNTHETIC_PORTAL_NAME_SEED = 
        "PGJDBCPRTL";
    
    /** TrustStore property. */
    private static final String TRUSTSTORE_PROPERTY = "javax.net.ssl.trustStore";
    
    /** TrustStore password property. */
    private static final String TRUSTSTORE_PWD_PROPERTY = "javax.net.ssl.trustStorePassword";
    
    /** Selector for the client socket. */
    Selector m_selector;
    
    /**  Connection log. */
    private IPGLogger m_log;
    /**  Current background fetcher. */
    private InboundMessagesThread m_backgroundFetcher;
    /**  The connection jdbcSettings. */
    private final PGJDBCSettings m_settings;
    /**  The connection socket . */
    private AbstractMessagesSocketChannel m_socketChannel;
    /** The connection warning listener . */
    private IWarningListener m_connectionWarningListener;
    /**  The connection data handler . */
    private InboundDataHandler m_handler;
    /**  Connection key data stored from the connection. */
    private final KeyData m_keyData;
    
    
    /** Pre-allocated fixed-length array of single AbstractOutboundMessage objects. */
    private final AbstractOutboundMessage[] m_oneMessage =
            new AbstractOutboundMessage[1];
    /** Pre-allocated fixed-length array of three AbstractOutboundMessage objects. */
    private final AbstractOutboundMessage[] m_threeMessages =
        new AbstractOutboundMessage[3];
    
    /** Pre-allocated fixed-length array of four AbstractOutboundMessage objects. */
    private final AbstractOutboundMessage[] m_fourMessages =
            new AbstractOutboundMessage[4];
    
    /** Pre-allocated fixed-length array of five AbstractOutboundMessage objects. */
    private final AbstractOutboundMessage[] m_fiveMessages =
            new AbstractOutboundMessage[5];
    /** Pre-allocated fixed-length array of six AbstractOutboundMessage objects. */
    private final AbstractOutboundMessage[] m_sixMessages =
            new AbstractOutboundMessage[6];
    
    /** Pre-allocated fixed-length array of seven AbstractOutboundMessage objects. */
    private final AbstractOutboundMessage[] m_sevenMessages =
            new AbstractOutboundMessage[7];
    
    /** The maximum number of format code arrays we will cache. */
    public static final int MAX_CACHED_FORMAT_CODE_ARRAYS = 30;
    
    /** Cached array of array format codes - Null All Binary */
    public short[][] m_cachedBinaryFormatCodes =
            new short[MAX_CACHED_FORMAT_CODE_ARRAYS][];

    /** Cached array of array format codes - Null All text */
    public short[][] m_cachedTextFormatCodes =
            new short[MAX_CACHED_FORMAT_CODE_ARRAYS][];

    /** last fatal exception. */
    public ErrorException m_fatalException = null;
  
    /** Preallocated flush message. */
    private final Flush m_flush;
    /** Preallocated sync message. */
    private final Sync m_sync;
    
    /**
     * This connects the client to the TCP/IP socket and starts the protocol
     * handshaking.
     * 
     * @param jdbcSettings
     *            connection jdbcSettings
     * @param log
     *            client connection logger
     * @param connectionWarningListener
     *            connection warning handler
     * @throws ErrorException
     */
    public PGClient(
        final PGJDBCSettings jdbcSettings,
        final IPGLogger log,
        final IWarningListener connectionWarningListener)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log);
        
        try
        {
            m_settings = jdbcSettings;
            m_connectionWarningListener = connectionWarningListener;
            m_log = log;
            m_flush = new Flush(m_log);
            m_sync = new Sync(m_log);
            
            // This is the main flow of the connection for the SSLMode supported.
            // Connect to the Socket.
            // Checks with SSL if necessary and start the session related work.
            m_socketChannel = connect();
            switch (jdbcSettings.m_authMech)
            {
                // No SSL handshake is attempted.
                case DISABLE:
                {
                    try
                    {
                        // Start the session .
                        // Send the protocol start up messages.
                        startSession();
                    }
                    catch (ErrorException exp)
                    {
                        ErrorException destinationException = exp;
                        if (null != m_fatalException)
                        {
                            destinationException = m_fatalException;
                        }
                        destinationException =
                                PGJDBCDriver.s_PostgreSQLMessages
                                        .createGeneralException(
                                                PGJDBCMessageKey.CONN_GENERAL_ERR
                                                        .name(),
                                                destinationException
                                                        .getMessageParams());
                        throw destinationException;
                    }
                    break;
                }
                case ALLOW:
                {
                    // Start with a non-ssl socket.
                    try
                    {
                        // Start the session .
                        // Send the protocol start up messages.
                        startSession();
                    }
                    catch (ErrorException exp)
                    {
                        // The non-SSL session failed.
                        // Retry with SSL for the connection.
                        closeSession();
                        // The failed session's error must not fail the next one.
                        m_fatalException = null;
                        try
                        {
                            m_socketChannel = connect();
                            // Now check if the SSL is available.
                            m_socketChannel = checkSSL(m_socketChannel);
                            startSession();
                        }
                        catch (ErrorException retryException)
                        {
                            ErrorException destinationException = retryException;
                            if (null != m_fatalException)
                            {
                                destinationException = m_fatalException;
                            }
                            destinationException =
                                    PGJDBCDriver.s_PostgreSQLMessages
                                            .createGeneralException(
                                                    PGJDBCMessageKey.CONN_GENERAL_ERR
                                                            .name(),
                                                    destinationException
                                                            .getMessageParams());
                            throw destinationException;
                        }
                    }
                    break;
                }
                case PREFER:
                {
                    // try SSL first
                    try
                    {
                        m_socketChannel = checkSSL(m_socketChannel);
                        startSession();
                    }
                    catch (ErrorException exp)
                    {
                        // Close the current session, open a new non-ssl session.
                        closeSession();
                        // The failed session's error must not fail the next one.
                        m_fatalException = null;
                        try
                        {
                            m_socketChannel = connect();
                            startSession();
                        }
                        catch (ErrorException retryException)
                        {
                            ErrorException destinationException = retryException;
                            if (null != m_fatalException)
                            {
                                destinationException = m_fatalException;
                            }
                            destinationException =
                                    PGJDBCDriver.s_PostgreSQLMessages
                                            .createGeneralException(
                                                    PGJDBCMessageKey.CONN_GENERAL_ERR
                                                            .name(),
                                                    destinationException
                                                            .getMessageParams());
                            throw destinationException;
                        }
                    }
                    break;
                }
                case REQUIRE:
                case VERIFY_CA:
                case VERIFY_FULL:
                {
                    // SSL is mandatory.
                    try
                    {
                        m_socketChannel = checkSSL(m_socketChannel);
                        startSession();
                    }
                    catch (ErrorException exp)
                    {
                        ErrorException destinationException = exp;
                        if (null != m_fatalException)
                        {
                            destinationException = m_fatalException;
                        }
                        destinationException =
                                PGJDBCDriver.s_PostgreSQLMessages
                                        .createGeneralException(
                                                PGJDBCMessageKey.CONN_GENERAL_ERR
                                                        .name(),
                                                destinationException
                                                        .getMessageParams());
                        throw destinationException;
                    }
                    break;
                }
                
                default:
                    break;
            }
            m_keyData = m_handler.m_keyData;
        }
        catch (ErrorException failure)
        {
            LogUtilities.logFatal(failure, m_log);
            closeSession();
            throw failure;
        }
    }

    /**
     * This creates the socket connection to the host/port. A non SSL socket
     * connection is only done if SSL is enabled the handshaking will occur
     * later in the code.
     * 
     * @return The socket channel to the host
     * @throws ErrorException
     *             An Exception occurred
     */
    protected AbstractMessagesSocketChannel connect()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        boolean bCompleted = false;
        
        MessagesSocketChannel socketChannel = null;
        if (m_log.isExternalLoggerEnabled())
        {
            String msg =
                "Trying to establish a protocol version 3 connection to "
                    + m_settings.m_host + ":" + m_settings.m_port;
            m_log.logInfoExternal(msg);
        }

        try
        {
            try
            {
                // Create a new handler for this connection.
                m_handler =
                    new InboundDataHandler(m_log, m_settings.m_nRowMode,
                         FilterUtilities
                        .translateLevel(m_settings.m_filterLevel));
                if (null != m_keyData)
                {
                    m_handler.m_keyData = m_keyData;
                }

                // To start with a MessagesSocketChannel without SSL.
                // If SSL is enabled it will later be wrapped in SSL.
                socketChannel =
                    new MessagesSocketChannel(SocketChannel.open(),
                        m_handler, m_log);
                m_selector = Selector.open();
                socketChannel.getSocketChannel().configureBlocking(true);
                socketChannel.getSocketChannel().socket()
                    .connect(
                    new InetSocketAddress(m_settings.m_host,
                        m_settings.m_port),
                    m_settings.m_loginTimeoutMS);
                socketChannel.getSocketChannel().socket().setKeepAlive(false);
                if (0 < m_settings.m_newTCPConnectionKeepAliveMinutes)
                {
                    socketChannel.getSocketChannel().socket()
                        .setKeepAlive(true);
                }
            }
            catch (IOException failure)
            {
                if (m_log.isEnabled())
                {
                    LogUtilities.logDebug(failure, m_log);
                }
                closeSession();
                String msg = failure.getLocalizedMessage();
                if (null == msg)
                {
                    msg = failure.getClass().getSimpleName();
                }
                ErrorException exp =
                    PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                        PGJDBCMessageKey.CONN_GENERAL_ERR.name(), msg);
                exp.initCause(failure);
                throw exp;
            }
            bCompleted = true;
        }
        finally
        {
            // Perform some cleanup.
            if (!bCompleted && null != socketChannel
                && socketChannel.getSocketChannel().isOpen())
            {
                LogUtilities.logDebug("Closing socket channel", m_log);
                socketChannel.close();
                socketChannel = null;
            }
        }

        return socketChannel;
    }

    /**
     * Start the Driver User Session. This performs login to PostgreSQL. And
     * will wait for the login response back from the server or for a error to
     * occur if the connection has been dropped for any reason.
     * 
     * @throws ErrorException
     *             An Exception occurred
     */
  
    protected void startSession()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        
        try
        {
            // configure the channel for nonblocking reads.
            // The client will create and open a thread reading the socket
            // independently.
            // This will be shutdown later on.
            m_socketChannel.getSocketChannel().configureBlocking(false);
            // Register the channel with the selector, listening for reads.
            m_socketChannel.getSocketChannel().register(m_selector,
                SelectionKey.OP_READ);
        }
        catch (IllegalSelectorException failure)
        {
            LogUtilities.logFatal(failure, m_log);

            ErrorException exp =
                PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                    failure.getMessage());
            exp.initCause(failure);
        }
        catch (ClosedChannelException failure)
        {
            LogUtilities.logFatal(failure, m_log);

            ErrorException exp =
                PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                    failure.getMessage());
            exp.initCause(failure);
        }
        catch (IOException failure)
        {
            LogUtilities.logFatal(failure, m_log);

            ErrorException exp =
                PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                    failure.getMessage());
            exp.initCause(failure);
        }

        // Build the startup message.
        m_oneMessage[0] = new Startup(m_settings.m_username, m_settings.m_Schema, m_log);

        // Setup the login PGMessagingContext.
        PGMessagingContext messagingContext =
            new PGMessagingContext(m_socketChannel, 0, 0, m_log, null, null);
        messagingContext.openCurrentOperation();
        
        // write the startup messages.
        m_socketChannel.write(messagingContext, m_oneMessage);

        if (m_log.isExternalLoggerEnabled())
        {
            String msg =
                "Receive Buffer Size is "
                    + m_socketChannel.getReadBufferCapacity();
            m_log.logDebugExternal(msg);
            msg =
                "Send Buffer Size is "
                    + m_socketChannel.getReadBufferCapacity();
            m_log.logDebugExternal(msg);
        }

        // open a BackgroundFetcher for this connection.
        m_backgroundFetcher =
            new InboundMessagesThread(m_selector, m_socketChannel, m_handler,
                m_settings.m_newTCPConnectionKeepAliveMinutes,
                m_settings.m_host, m_settings.m_port, m_settings.m_socketTimeoutMS, m_log);
        
        m_backgroundFetcher.start();
        m_backgroundFetcher.addSocketCloseListener(this);

        // now process the response(s) and wait for authentication confirmation
        // (or
        // failure).
        boolean isAuthenticated = false;
        int limit = 0;
        Authentication authentication = null;
        while (!isAuthenticated && limit < 2)
        {
            limit++;
            authentication =
                messagingContext.getAuthentication(m_settings.m_loginTimeoutMS);
            if (null == authentication)
            {
                LogUtilities.logFatal(
                    "Timeout waiting for respons to startup message.", m_log);
                ErrorException exp =
                    PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_TIMEOUT_ERR.name());
                throw exp;
            }
            else if (authentication.isAuthenticationOK())
            {
                if (m_log.isEnabled())
                {
                    LogUtilities.logDebug("Authentication is OK", m_log);
                }

                isAuthenticated = true;
                // Process any warnings.
                // Even though we received the authentication,
                // this may have been preceded by an Error Response message.
                messagingContext.checkErrorResponse(m_settings.m_loginTimeoutMS);
                if (null != m_fatalException)
                {
                    throw m_fatalException;
                }
            }
            else
            {
                // If a response is received but not authentication
                // OK then retry the authentication process with new
                // credentials.
                if (authentication.isClearTextPasswordRequired())
                {
                    if (null == m_settings.m_password)
                    {
                        if (m_log.isEnabled())
                        {
                            LogUtilities.logDebug("Password required", m_log);
                        }
                        closeSession(false, true);
                        ErrorException exp =
                            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                                PGJDBCMessageKey.INVALID_LOGIN.name(),
                                "Password required");
                        throw exp;
                    }
                    else
                    {
                        if (m_log.isEnabled())
                        {
                            LogUtilities.logDebug(
                                "Sending cleartext password", m_log);
                        }
                        m_oneMessage[0] = new PasswordMessage(m_settings.m_password, m_log);
                        m_socketChannel.write(null,m_oneMessage);
                    }
                }
                // MD5 password encryption.
                else if (authentication.isMD5PasswordRequired())
                {
                    if (null == m_settings.m_password)
                    {
                        if (m_log.isEnabled())
                        {
                            LogUtilities.logDebug("Password required", m_log);
                        }
                        closeSession(false, true);
                        ErrorException exp =
                            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                                PGJDBCMessageKey.INVALID_LOGIN.name(),
                                "Password required");
                        throw exp;
                    }
                    else
                    {
                        if (m_log.isEnabled())
                        {
                            LogUtilities.logDebug("Sending MD5 password",
                                m_log);
                        }

                        try
                        {
                            MessageDigest md5 = MessageDigest.getInstance("MD5");

                            md5.update((m_settings.m_password
                                + m_settings.m_username).getBytes());

                            byte[] passwordBytes =
                                PGDataTypeUtilities.toHexString(md5.digest());

                            md5.update(passwordBytes, 0, passwordBytes.length);
                            md5.update(authentication.getMD5SaltKey());

                            String md5Hex =
                                new String(PGDataTypeUtilities
                                    .toHexString(md5.digest()));

                            m_oneMessage[0] = new PasswordMessage("md5" + md5Hex, m_log);
                            m_socketChannel.write(null,m_oneMessage);
                        }
                        catch (NoSuchAlgorithmException failure)
                        {
                            // The MD5 digest algorithm is unavailable, so the
                            // password cannot be encrypted.
                            LogUtilities.logFatal(failure, m_log);
                            ErrorException exp =
                                PGJDBCDriver.s_PostgreSQLMessages
                                    .createGeneralException(
                                        PGJDBCMessageKey.CONN_AUTH_MECH_UNSUPPORTED
                                            .name(),
                                        authentication.toString());
                            throw exp;
                        }
                    }
                }
                else
                {
                    if (m_log.isEnabled())
                    {
                        LogUtilities.logDebug(
                            "Authentication mechanism not supported: "
                                + authentication.toString(), m_log);   
                    }
                    closeSession(false, true);

                    ErrorException exp =
                        PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                            PGJDBCMessageKey.CONN_AUTH_MECH_UNSUPPORTED.name(),
                            authentication.toString());
                    throw exp;
                }
            }
        }
    }

    /**
     * This interrupts a running query, this isn't guaranteed to
     * be effective or asynchronous. The query may have returned the last row
     * or the current statement handler has been changed.
     * Because of this, we could cancel the NEXT Query!
     * @throws ErrorException
     *             An Exception occurred
     */
    public void cancelQuery()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // connect() makes a handler and a selector for the cancel socket; the session keeps its own.
        InboundDataHandler handler = m_handler;
        Selector selector = m_selector;

        // Open A socket for cancellation.
        try
        {
            CancelRequest request = new CancelRequest(m_keyData, m_log);
            AbstractMessagesSocketChannel socket = connect();
            if (m_socketChannel instanceof SSLMessagesSocketChannel)
            {
                // Now perform the ssl handshake check.
                socket = checkSSL(socket);
            }
           
            // Send the cancel request.
            socket.write(null, new AbstractOutboundMessage[] {request });

            // Wait for a response, or time-out, or the socket to close.
            try
            {
                socket.read();

            }
            catch (Exception e)
            {
                // Ignore the exception.  
                // We are closing the socket that was opened above.
            }
            
            socket.close();
        }
        catch (Exception failure)
        {
            if (m_log.isEnabled())
            {
                LogUtilities.logDebug(failure, m_log);
            }
            ErrorException exp =
                PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.PG_GENERAL_ERR.name(),
                    failure.getMessage());
            exp.initCause(failure);
            throw exp;
        }
        finally
        {
            if (null != m_selector && selector != m_selector)
            {
                try
                {
                    m_selector.close();
                }
                catch (IOException failure)
                {
                    // Nothing more can be done with it.
                }
            }
            m_handler = handler;
            m_selector = selector;
        }
    }

    /**
     * This will attempt to close the socket connection and the background
     * thread.
     */
    
    public void closeSession()
    {
        LogUtilities.logFunctionEntrance(m_log);
        closeSession(true, true);
    }

    /**
     * This will attempt to close the socket connection and the background
     * thread.
     * 
     * @param bSendTerminate
     *            Set to false while handling login errors
     * @param bCloseBackgroundFetcher
     *            whether the background fetcher should be closed
     */
   
    public void closeSession(boolean bSendTerminate, boolean bCloseBackgroundFetcher)
    {
    	LogUtilities.logFunctionEntrance(m_log,bSendTerminate);

        if (null == m_socketChannel || !m_socketChannel.getSocketChannel().isConnected())
        {
            if (m_log.isEnabled())
            {
                LogUtilities.logDebug("Channel is not connected.", m_log);
            }
        }
        else
        {
            if ((bSendTerminate) && (null != m_socketChannel)
                    && m_socketChannel.getSocketChannel().isConnected())
                {
                    AbstractOutboundMessage[] responseMessage = new AbstractOutboundMessage[1];
                    
                    responseMessage[0] = new Terminate(m_log);
                    if (m_log.isEnabled())
                    {
                        LogUtilities.logDebug("Sending terminate message",m_log);
                    }
                    try
                    {
                        m_socketChannel.write(
                            new PGMessagingContext(m_socketChannel, m_settings.m_nRowMode, 0, m_log, null, null),
                            responseMessage);
                    }
                    catch (ErrorException e)
                    {
                        // Just Ignore the error.
                    }
                }
         }

        if ((bCloseBackgroundFetcher)  && (null != m_backgroundFetcher))
        {
            LogUtilities.logDebug("Closing background thread", m_log);
            m_backgroundFetcher.close(null);
        }
        if (null != m_socketChannel && m_socketChannel.getSocketChannel().isOpen())
        {
            LogUtilities.logDebug("Closing socket channel", m_log);
            m_socketChannel.close();
            m_socketChannel = null;
        }
        if (null != m_selector && m_selector.isOpen())
        {
            try
            {
                m_selector.close();
                m_selector = null;
            }
            catch (IOException failure)
            {
                // if we can't close this then we really have no other option
                // but to just ignore it.
            }
        }
    }

     /**
     * Internal method for processing execution parameters.
     * Access to the original JDBC session to determine. blocking is used
     * only for overriding that logic
     * @param fetchSize get the fetch size for this operation.
     * @param disableBlocking indicates this call should not use blocking 
     * even if the connection set node blocking uses blocking.
     * @return the blocking rows mode to use, 0 if blocking is not used
     */
    public int getBlockingRowsMode(int fetchSize,
                                    boolean disableBlocking)
    {
        StringBuilder logOutputBuilder = null;
        boolean bTrace = false;
        if (LogLevel.TRACE == m_log.getLogLevel())
        {
            bTrace = true;
            logOutputBuilder = new StringBuilder();
            logOutputBuilder.append("getBlockingRowsMode(");
            logOutputBuilder.append(fetchSize);
            logOutputBuilder.append(", ");
            logOutputBuilder.append(disableBlocking);
            logOutputBuilder.append(")");
            logOutputBuilder.append("=");
        }
        try
        {
            if (disableBlocking)
            { 
                // The statement indicated that internal requests 
                // like getColumns() should not use blocking
                return 0;
            }

            if (0 == fetchSize &&
                 0 == m_settings.m_nRowMode)
            {
                // If both the connection and and the 
                // statement are not using a fetch 
                // size then the query doesn't use
                // blocking mode.
                if (bTrace)
                {
                    logOutputBuilder.append(0);
                }
                return 0;
            }

            if (fetchSize == m_settings.m_nRowMode)
            {
                // Both the connection and the statement are 
                // using the default mode,
                // or are using the same value.
                if (bTrace)
                {
                    logOutputBuilder.append("m_settings.m_nRowMode=");
                    logOutputBuilder.append(m_settings.m_nRowMode);
                }
                return m_settings.m_nRowMode;
            }

            if (0 < fetchSize)
            {
                // Statement is using blocking rows mode,
                // ensure that the query fetches at minimum
                // max(5, fetchSize).
                if (fetchSize >= PGConstants.MIN_BLOCKING_ROWS_MODE)
                {
                    if (bTrace)
                    {
                        logOutputBuilder.append("fetchSize=");
                        logOutputBuilder.append(fetchSize);
                    }
                    return fetchSize;
                }
                if (bTrace)
                {
                    logOutputBuilder.append("PGConstants.MIN_BLOCKING_ROWS_MODE=");
                    logOutputBuilder.append(PGConstants.MIN_BLOCKING_ROWS_MODE);
                }
                return PGConstants.MIN_BLOCKING_ROWS_MODE;
            }
            if (bTrace)
            {
                logOutputBuilder.append("m_settings.m_nRowMode=");
                logOutputBuilder.append(m_settings.m_nRowMode);
            }
            return m_settings.m_nRowMode;
        }
        finally
        {
            if (bTrace)
            {
                LogUtilities.logDebug(logOutputBuilder.toString(), m_log);
            }
        }
    }
    
    /**
     * This sends the query and parameter like it would occur in a normal
     * prepared statement for direct execute.
     * However, normal prepared statement processing does not occur.
     * 
     * @param query
     *            The SQL text for the query
     * @param fetchSize
     *            The expected size of a fetch operation
     * @param maxRows
     *            The maximum number of rows to return, 0 for no limit
     * @param connectionWarningListener
     *            final IWarningListener
     * @param disableBlocking
     *            final boolean
     * @return The PGMessagingContext representing this execution request.
     * @throws ErrorException An Exception occurred
     */
    public PGMessagingContext directExecute(
        String query,
        final int fetchSize,
        final int maxRows,
        final IWarningListener connectionWarningListener,
        final boolean disableBlocking)
        throws ErrorException
    {
        return directExecute(query, null, fetchSize, maxRows, connectionWarningListener, disableBlocking);
    }

    /**
     * The same with parameter values bound as text, null for none.
     */
    public PGMessagingContext directExecute(
        String query,
        final byte[][] values,
        final int fetchSize,
        final int maxRows,
        final IWarningListener connectionWarningListener,
        final boolean disableBlocking)
        throws ErrorException 
    {
        LogUtilities.logFunctionEntrance(m_log, query);
        final int blockingMode =
            getBlockingRowsMode(fetchSize, disableBlocking);

        // Check whether it's connected or not.
        if (isConnected())
        {
            try
            {
                // A new context for the query response.
                PGMessagingContext messagingContext =
                    new PGMessagingContext(m_socketChannel, blockingMode, 0, m_log,
                        m_connectionWarningListener,
                        connectionWarningListener);

                AbstractOutboundMessage[] responseMessage = null;
                messagingContext.openCurrentOperation();
                messagingContext.m_operationsExecuted++;
                messagingContext.m_query = query;
                messagingContext.m_isPreparedStatement = false;
                messagingContext.m_preparedStatementName = generateSynthteticPreparedStatementName();
                messagingContext.clearPortalNames();
                byte[] portalName = generateSynthteticPortalName(0);
                messagingContext.addPortalName(portalName);

                if (!messagingContext.m_isCanceled)
                {
                    // With maxRows the portal is closed explicitly after the execute.
                    if (maxRows > 0)
                    {
                        m_sevenMessages[0] = new Parse(messagingContext.m_preparedStatementName, query, null, m_log);
                        m_sevenMessages[1] = new Bind(portalName, messagingContext.m_preparedStatementName, null, values, null,  m_log);
                        m_sevenMessages[2] = new Describe(portalName, Describe.DescribeType.PORTAL, m_log);
                        m_sevenMessages[3] = new Execute(portalName, maxRows, m_log);
                        m_sevenMessages[4] = new Close(portalName, Close.CloseType.PORTAL, m_log);
                        m_sevenMessages[5] = m_flush;
                        m_sevenMessages[6] = m_sync;
                        messagingContext.clearPortalNames();
                        responseMessage = m_sevenMessages;
                        m_socketChannel.write(messagingContext, responseMessage);
                    }
                    else
                    {
                        m_sixMessages[0] = new Parse(messagingContext.m_preparedStatementName, query, null, m_log);
                        m_sixMessages[1] = new Bind(portalName, messagingContext.m_preparedStatementName, null, values, null, m_log);
                        m_sixMessages[2] = new Describe(portalName, Describe.DescribeType.PORTAL, m_log);
                        m_sixMessages[3] = new Execute(portalName, 0, m_log);
                        m_sixMessages[4] = m_flush;
                        m_sixMessages[5] = m_sync;
                        responseMessage = m_sixMessages;
                        m_socketChannel.write(messagingContext, responseMessage);
                    }

                    while ((null == messagingContext.getBindComplete(0)) && null == m_fatalException)
                    {
                        if (messagingContext.peekNextMessage(m_settings.m_socketTimeoutMS) instanceof ErrorResponse) {
                        	messagingContext.getErrorResponse(0);
                        }
                    }
                    
                    OperationMetadataImpl opMetadata = ((OperationMetadataImpl) messagingContext.getOperationMetadata(0));
                    
                    if (null != opMetadata
                        && null == opMetadata.m_readyForQueryFromPipelineForQuery
                        && messagingContext.peekNextMessage(m_settings.m_socketTimeoutMS) instanceof ErrorResponse)
                    {
                        messagingContext.getErrorResponse(0);
                    }

                    if (null != m_fatalException)
                    {
                        throw m_fatalException;
                    }
                }

                return messagingContext;
            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }
        }

        LogUtilities.logFatal("Not Connected", m_log);

        ErrorException exp =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        throw exp;
    }

    /**
     * This sends the query as a simple query message and waits for the
     * response.
     * 
     * @param query
     *            The SQL text for the query 
     * @param connectionWarningListener
     *            final IWarningListener
     * @return The PGMessagingContext representing this execution request.
     * @throws ErrorException An Exception occurred
     */
    public PGMessagingContext directExecuteImmediately(
        String query,
        final IWarningListener connectionWarningListener)
        throws ErrorException 
    {
        LogUtilities.logFunctionEntrance(m_log, query);

        // Check whether it's connected or not.
        if (isConnected())
        {
            try
            {
                // A new context for the query response.
                PGMessagingContext messagingContext =
                    new PGMessagingContext(m_socketChannel, 0, 0, m_log,
                        m_connectionWarningListener,
                        connectionWarningListener);

                messagingContext.m_query = query;

                messagingContext.openCurrentOperation();
                messagingContext.m_operationsExecuted++;

                m_oneMessage[0] = new Query(query, m_log);
                m_socketChannel.write(messagingContext, m_oneMessage);

                checkTimeOut(messagingContext);
              
                messagingContext.closeBatch(0);
                return messagingContext;
            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }
        }

        LogUtilities.logFatal("Not Connected", m_log);

        ErrorException exp =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                .name());
        throw exp;
    }

  
    public void executePreparedStatement(
        PGMessagingContext messagingContext,
        final int maxRows,
        final byte[][] values)
        throws ErrorException 
    {
        LogUtilities.logFunctionEntrance(m_log, messagingContext.m_query);

        // Check whether it's connected or not.
        if (isConnected())
        {
            try
            {
                AbstractOutboundMessage[] responseMessage = null;
                short[] formatCodes = null;

                
                if (null != values)
                {
                    formatCodes = buildFormatCodes(values.length);
                }
               
                messagingContext.clearPortalNames();
                byte[] portalName = generateSynthteticPortalName(0);
                messagingContext.addPortalName(portalName);
                messagingContext.openCurrentOperation();
                messagingContext.m_isCanceled = false;
                messagingContext.m_operationsExecuted++;
                if (maxRows > 0)
                {
                    m_sixMessages[0] = new Bind(portalName, messagingContext.m_preparedStatementName, formatCodes, values, null, m_log);
                    m_sixMessages[1] = new Describe(portalName, Describe.DescribeType.PORTAL, m_log);
                    m_sixMessages[2] = new Execute(portalName, maxRows, m_log);
                    m_sixMessages[3] = new Close(portalName, Close.CloseType.PORTAL, m_log);
                    m_sixMessages[4] = m_flush;
                    m_sixMessages[5] = m_sync;
                    messagingContext.clearPortalNames();
                    responseMessage = m_sixMessages;
                    m_socketChannel.write(messagingContext, responseMessage);
                }
                else
                {
                    m_fiveMessages[0] = new Bind(portalName, messagingContext.m_preparedStatementName, formatCodes, values, null, m_log);
                    m_fiveMessages[1] = new Describe(portalName, Describe.DescribeType.PORTAL, m_log);
                    m_fiveMessages[2] = new Execute(portalName, 0, m_log);
                    m_fiveMessages[3] = m_flush;
                    m_fiveMessages[4] = m_sync;
                    responseMessage = m_fiveMessages;
                    m_socketChannel.write(messagingContext, responseMessage);

                }

                // Process an error response if it arrives first,
                // then make sure a timeout has not occurred.
                if (messagingContext.peekNextMessage(m_settings.m_socketTimeoutMS) instanceof ErrorResponse) {
                	messagingContext.getErrorResponse(0);
                }
                checkTimeOut(messagingContext);
            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }

            return;
        }

        LogUtilities.logFatal("Not Connected", m_log);

        ErrorException exp =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                .name());
        throw exp;
    }

    public void executePreparedStatementBatch(
        PGMessagingContext messagingContext,
        final int fetchSize,
        final int nBatchSize,
        final byte[][][] values)
        throws ErrorException 
    {
        LogUtilities.logFunctionEntrance(m_log, messagingContext.m_query);

        // Check whether it's connected or not.
        if (isConnected())
        {
            try
            {
                // 2 messages for every parameter set plus a flush and sync.
                AbstractOutboundMessage[] responseMessages =
                    new AbstractOutboundMessage[2 * (values.length) + 2];

                // Each set's BindComplete, awaited below, comes behind the rows of the sets before
                // it, so a run of several sets reads without blocking rows.
                if (0 < messagingContext.getNRowMode())
                {
                    messagingContext.setNRowMode(0);
                }
                messagingContext.openCurrentOperation();
                messagingContext.m_isCanceled = false;
                messagingContext.m_operationsExecuted += values.length;
                messagingContext.clearPortalNames();
                // This builds a bind/execute pair
                // for each value in the batch.
                for (int i = 0; i < values.length; i++)
                {
                    // Each bind needs to use a new named portal.
                    byte[] portalName = generateSynthteticPortalName(i);
                    messagingContext.addPortalName(portalName);
                    responseMessages[i * 2] =
                        new Bind(
                            portalName,
                            messagingContext.m_preparedStatementName,
                            buildFormatCodes(values[i].length),
                            values[i],
                            null,
                            m_log);

                    responseMessages[i * 2 + 1] =
                        new Execute(portalName,
                            fetchSize,
                            m_log);

                }

                // builds the flush, and sync.
                responseMessages[responseMessages.length - 2] = m_flush;
                responseMessages[responseMessages.length - 1] = m_sync;

                m_socketChannel.write(messagingContext, responseMessages);

                checkTimeOut (messagingContext);

                // Need to wait for all of the bind complete messages, in the slots of this execution.
                for (int i = 0; i < values.length; i++)
                {
                    int id = (i + messagingContext.m_operationsExecuted - values.length);

                    while ((null == messagingContext.getBindComplete(id)) && null == m_fatalException)
                    {
                        if (!messagingContext.hasOpenOperation() && null == messagingContext.getBindComplete(id))
                        {
                            // The run's ReadyForQuery came without this set's bind: the server refused a
                            // set and skipped the rest up to the Sync. Its error is raised, and the run
                            // keeps the slots it took.
                            try
                            {
                                messagingContext.getErrorResponse(id);
                            }
                            finally
                            {
                                messagingContext.m_operationsExecuted = messagingContext.m_currentOperationInPipeline;
                            }
                        }
                        Thread.yield();
                    }

                    if (null != m_fatalException)
                    {
                        throw m_fatalException;
                    }
                }

            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }

            return;
        }

        LogUtilities.logFatal("Not Connected", m_log);

        ErrorException exp =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                .name());
        throw exp;
    }

    public PGMessagingContext prepareStatement(
        String query,
        List<Integer> hints,
        final IWarningListener connectionWarningListener,
        final boolean disableBlocking)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, query);
        final int blockingMode =
            getBlockingRowsMode(0, disableBlocking);

        PGMessagingContext messagingContext =
            new PGMessagingContext(m_socketChannel, blockingMode, 2, m_log,
                m_connectionWarningListener,
                connectionWarningListener);
        messagingContext.openCurrentOperation();
        messagingContext.m_query = query;
        messagingContext.m_isPreparedStatement = true;
        messagingContext.m_preparedStatementName = generateSynthteticPreparedStatementName();
        
        
        // Check whether it's connected or not.
        if (isConnected())
        {
            try
            {

                // Send the message(s) for parse
                // and wait for parameter and field descriptors.
                m_fourMessages[0] = new Parse(messagingContext.m_preparedStatementName,
                		messagingContext.m_query, hints, m_log);
                m_fourMessages[1] = new Describe(messagingContext.m_preparedStatementName,
                		Describe.DescribeType.PREPARED_STATEMENT, m_log);
                m_fourMessages[2] = m_flush;
                m_fourMessages[3] = m_sync;
                m_socketChannel.write(messagingContext, m_fourMessages);

                ParameterDescription paramDescription = null;
                OperationMetadataImpl opMetadata = ((OperationMetadataImpl) messagingContext.getOperationMetadata(0));
                if (null == opMetadata || null == opMetadata.m_readyForQueryFromPipelineForQuery)
                {
                    LogUtilities.logError("ReadyForQuery not received.", m_log);
                }

                // Build the parameter metadata from the parameter description.
                paramDescription = messagingContext.getParameterDescription();
                if (null != paramDescription)
                {

                    for (int i = 0; i < paramDescription.getParameterDataTypeOIDs().length; i++)
                    {
                        int dataType = paramDescription.getParameterDataTypeOIDs()[i];
                        try
                        {
                            PGParameterMetadata param =
                                PGDataTypeUtilities.createParameter(dataType,
                                    i + 1, messagingContext);
                            messagingContext.m_parameterMetadata.add(param);
                            messagingContext.m_parameterOids.add(dataType);
                        }
                        catch (NumericOverflowException e)
                        {
                            LogUtilities.logFatal(e, m_log);

                            ErrorException exp =
                                PGJDBCDriver.s_PostgreSQLMessages
                                    .createGeneralException(
                                        PGJDBCMessageKey.CONN_GENERAL_ERR
                                            .name(), e.getMessage());
                            exp.initCause(e);
                            throw exp;
                        }
                    }
                }
                messagingContext.getReadyForQuery(0, true);
                
            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }

        }
        else
        {
            LogUtilities.logFatal("Not Connected", m_log);

            ErrorException exp = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                .name());
            throw exp;
        }

        return messagingContext;
    }
    
    public PGMessagingContext reprepareStatement(
            PGMessagingContext ctx,
            final List<Integer> hints, 
            final IWarningListener connectionWarningListener) 
            throws ErrorException
    {
        // Is it already connected?
        if (isConnected())
        {
            try
            {
                PGMessagingContext messagingContext;
                // Close the previous prepared Statement.
            
                m_threeMessages[0] = new Close(ctx.m_preparedStatementName, Close.CloseType.PREPARED_STATEMENT, m_log);
                m_threeMessages[1] = m_flush;
                m_threeMessages[2] = m_sync;

                messagingContext = new PGMessagingContext(
                    m_socketChannel,
                    m_settings.m_nRowMode,
                    0,
                    m_log,
                    m_connectionWarningListener,
                    connectionWarningListener);

                messagingContext.m_query = ctx.m_query;
                
                messagingContext.openCurrentOperation();
                messagingContext.m_operationsExecuted++;
                m_socketChannel.write(messagingContext, m_threeMessages);
                
                ctx.m_preparedStatementName = generateSynthteticPreparedStatementName();
                
                // Send the message(s) for parse
                // and wait for parameter and field descriptors.
                m_fourMessages[0] = new Parse(ctx.m_preparedStatementName, ctx.m_query, hints, m_log);
                m_fourMessages[1] = new Describe(ctx.m_preparedStatementName, Describe.DescribeType.PREPARED_STATEMENT, m_log);
                m_fourMessages[2] = m_flush;
                m_fourMessages[3] = m_sync;
                m_socketChannel.write(ctx, m_fourMessages);

                
                checkTimeOut (messagingContext);
                messagingContext.closeBatch(0);
                
                ctx.getReadyForQuery(0, true);
                return ctx;
            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }
        }

        LogUtilities.logFatal("Not Connected", m_log);

        ErrorException exp =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        throw exp;
    }

    
    public void closePreparedStatement(
        PGMessagingContext stmtMessagingContext,
        final IWarningListener connectionWarningListener)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, stmtMessagingContext.m_query);

        // Check whether it's connected or not.
        if (isConnected())
        {

            try
            {
                // A new context for the close response.
                PGMessagingContext messagingContext =
                        new PGMessagingContext(m_socketChannel, 0, 0, m_log,
                                m_connectionWarningListener,
                                connectionWarningListener);
                
                messagingContext.openCurrentOperation();
            
                m_threeMessages[0] = new Close(stmtMessagingContext.m_preparedStatementName, Close.CloseType.PREPARED_STATEMENT, m_log);
                m_threeMessages[1] = m_flush;
                m_threeMessages[2] = m_sync;
                m_socketChannel.write(messagingContext, m_threeMessages);
                messagingContext.getReadyForQuery(0, false);

                checkTimeOut (stmtMessagingContext);
                return;
            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }
        }

        LogUtilities.logFatal("Not Connected", m_log);

        ErrorException exp =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                .name());
        throw exp;
    }

  
    public PGMessagingContext prepareStatementForDirectExecute(
        PGMessagingContext messagingContext,
        String query)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, query);

        messagingContext.openCurrentOperation();
        messagingContext.m_query = query;
        messagingContext.m_preparedStatementName = generateSynthteticPreparedStatementName();
        
        // Check whether it's connected or not.
        if (isConnected())
        {
            try
            {
                // Send the message(s) for parse
                // and wait for parameter and field descriptors.
                m_fourMessages[0] = new Parse(messagingContext.m_preparedStatementName,
               		 messagingContext.m_query, null, m_log);
                m_fourMessages[1] = new Describe(messagingContext.m_preparedStatementName,
               		 Describe.DescribeType.PREPARED_STATEMENT, m_log);
                m_fourMessages[2] = m_flush;
                m_fourMessages[3] = m_sync;

                m_socketChannel.write(messagingContext, m_fourMessages);

                ParameterDescription paramDescription = null;
           
                OperationMetadataImpl opMetadata = ((OperationMetadataImpl) messagingContext.getOperationMetadata(0));
                if (null == opMetadata || null == opMetadata.m_readyForQueryFromPipelineForQuery)
                {
                    LogUtilities.logError("ReadyForQuery not received.", m_log);
                }

                // Build the parameter metadata from the parameter description.
                paramDescription = messagingContext.getParameterDescription();
                if (null != paramDescription)
                {
                    for (int i = 0; i < paramDescription.getParameterDataTypeOIDs().length; i++)
                    {
                        int dataType = paramDescription.getParameterDataTypeOIDs()[i];
                        try
                        {
                            PGParameterMetadata param =
                                PGDataTypeUtilities.createParameter(dataType,
                                    i + 1, messagingContext);
                            messagingContext.m_parameterMetadata.add(param);
                            messagingContext.m_parameterOids.add(dataType);
                        }
                        catch (NumericOverflowException e)
                        {
                            LogUtilities.logFatal(e, m_log);

                            ErrorException exp =
                                PGJDBCDriver.s_PostgreSQLMessages
                                    .createGeneralException(
                                        PGJDBCMessageKey.CONN_GENERAL_ERR
                                            .name(), e.getMessage());
                            exp.initCause(e);
                            throw exp;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // If we see an exception for some reason, check
                // fatal exception first, if that is there throw it.
                // otherwise create a new one.
                throw buildError(e);
            }
        }
        else
        {
            LogUtilities.logFatal("Not Connected", m_log);

            ErrorException exp =
                PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                    .name());
            throw exp;
        }

        return messagingContext;
    }

    public boolean isConnected()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        if((null != m_socketChannel) && (m_socketChannel.getSocketChannel().isConnected()))
        {
            return true;
        }
     
        ErrorException exp =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                .name(), "Not Connected");
        throw exp;
    }

    /**
     * Check if the server support SSL connections. If the server supports SSL
     * then return the socket wrapped as a SSL socket.
     * 
     * @param pSocketChannel
     *            AbstractMessagesSocketChannel that is a simple TCP/IP
     *            connection
     * @return A SSL MessagesSocketChannel
     * @throws ErrorException
     *             An Exception occurred, or the server refused SSL
     */
    private SSLMessagesSocketChannel checkSSL(final AbstractMessagesSocketChannel pSocketChannel)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        // Create a SSL connection (only performed if SSL or require is
        // selected).
        AbstractMessagesSocketChannel socketChannel = pSocketChannel;
        SSLMessagesSocketChannel sslSocket = null;

        try
        {
            // Send SSL Request response to the server.
            m_oneMessage[0] = new SSLRequest(m_log);
            socketChannel.write(null, m_oneMessage);

            // Read the response to the SSL request.
            ByteBuffer msgBuffer =
                    ByteBuffer.allocateDirect(512);
            int bytesRead = socketChannel.getSocketChannel().read(msgBuffer);
            msgBuffer.flip();

            // The server closed the socket.
            if (bytesRead < 0)
            {
                LogUtilities.logDebug(
                        "createSSLSocketChannel:0 Bytes Read, Server closed socket.", m_log);
                ErrorException exp =
                        PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                                MessagesFrameworkMessageKey.CONN_GENERAL_ERR
                                        .name(), "The server closed the connection.");
                throw exp;
            }

            switch ((char) msgBuffer.get())
            {
                case 'S':
                {
                    LogUtilities.logDebug(
                            "createSSLSocketChannel:SSL Supported", m_log);
                    socketChannel.getSocketChannel().configureBlocking(false);

                    // create the SSLMessagesSocketChannel.
                    TrustManager[] trustManagers = null;
                    
                    if (m_settings.m_validate)
                    {
                        trustManagers = getDefaultTrustManager();
                    }
                    else
                    {
                        // Without validation use the NonValidating factory.
                        trustManagers = new TrustManager[] {new NonValidatingFactory()};
                    }
                    sslSocket =
                            new SSLMessagesSocketChannel(
                                    socketChannel.getSocketChannel(), m_handler,
                                    m_settings.m_host, m_settings.m_port, null,
                                    trustManagers, m_log);
                    break;
                }
                case 'N':
                    // The server is unwilling to use SSL, no SSL socket is created.
                    LogUtilities.logFatal(
                            "createSSLSocketChannel:SSL Not Supported (Unwilling)", m_log);
                    break;
                case 'E':
                    // The server replied with an error message.
                    // It is only logged here; without an SSL socket the
                    // request fails below.
                    try
                    {
                        int nLength = msgBuffer.getInt(); 
                        ErrorResponse er = 
                        		new ErrorResponse(msgBuffer, nLength, m_log);
                        LogUtilities.logFatal(er.getMessage(), m_log);
                    }
                    catch (Exception e)
                    {
                        LogUtilities.logFatal(
                                "Attempting to connect to very old Server version.", m_log);
                        LogUtilities.logFatal(e, m_log);
                    }
                    break;
                default:
                    // Invalid response to the SSL Request...
                    break;
            }
        }
        catch (IOException failure)
        {
            LogUtilities.logFatal(failure, m_log);

            ErrorException exp =
                    PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                            PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                            failure.getMessage());
            exp.initCause(failure);
            throw exp;
        }

        if (null == sslSocket)
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_GENERAL_ERR.name(), "The server refused the SSL request.");
        }
        return sslSocket;
    }

    /**
     * register a connection warning listener on the inbound data handler.
     * 
     * @param connectionWarningListener
     */
    public void registerWarningListener(
        final IWarningListener connectionWarningListener)
    {
        m_connectionWarningListener = connectionWarningListener;
        m_handler.registerWarningListener(connectionWarningListener);
    }

    /**
     * if the connection is dropped then attempt to close.
     * 
     * @param exception
     *            the exception that closed the socket, stored as the fatal
     *            exception if not null.
     */
    @Override
    public void socketClosed(ErrorException exception)
    {
        LogUtilities.logFunctionEntrance(m_log, exception);
        if (null != exception)
        {
            m_fatalException = exception;
        }
        closeSession(false, false);
    }

    /**
     * Method to build a buffer filled with format code.
     * 
     * @param numberInBatch
     * @return a 1-d array of format codes.
     */
    public short[] buildFormatCodes(final int numberInBatch)
    {
        short[] cachedCodes;
        
        short[][] cachedFormatCodes = m_cachedTextFormatCodes;
       
        if (numberInBatch < MAX_CACHED_FORMAT_CODE_ARRAYS
            && null != cachedFormatCodes[numberInBatch])
        {
            return cachedFormatCodes[numberInBatch];
        }

        cachedCodes = new short[numberInBatch];

        for (int i = 0; i < numberInBatch; i++)
        {
            cachedCodes[i] = 0; // Text
        }

        if (numberInBatch < MAX_CACHED_FORMAT_CODE_ARRAYS)
        {
            // Now cache it for next time
            cachedFormatCodes[numberInBatch] = cachedCodes;
        }

        return cachedCodes;
    }
    
    /**
     * This reads the default trustManager from the JVM truststore.
     * @return TrustManager[]
     * @throws ErrorException exception
     */
    private TrustManager[] getDefaultTrustManager() throws ErrorException
    {
        InputStream fis = null;
        String trustPassword = null;
        
        String trustStore = System.getProperty(TRUSTSTORE_PROPERTY);
        trustPassword = System.getProperty(TRUSTSTORE_PWD_PROPERTY);
        
        if (null == trustStore)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(System.getProperty("java.home"));
            builder.append(File.separatorChar);
            builder.append("lib");
            builder.append(File.separatorChar);
            builder.append("security");
            builder.append(File.separatorChar);
            builder.append("cacerts");
            trustStore = builder.toString();
        }
        try
        {
            File tsFile = new File(trustStore);
            fis = new FileInputStream(tsFile);
        }
        catch (Exception e)
        {
            ErrorException exp =
                    PGJDBCDriver.s_PostgreSQLMessages
                            .createGeneralException(
                                    PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                                    "Error loading the keystore ");
            LogUtilities.logError(exp, m_log);
            throw exp;
        }

        return getExternalKeystoreTrustManager(fis, trustPassword);
    }
    
    /**
     * This will read the keystore from a external stream and get the trust
     * manager from it.
     * 
     * @param keystoreFileStream
     *            keystore input stream
     * @param trustPass
     *            keystore password, may be null
     * @return TrustManager array
     * @throws ErrorException
     *             exception
     */
    private TrustManager[] getExternalKeystoreTrustManager(
                                            InputStream keystoreFileStream, String trustPass)
    throws ErrorException
    {
        KeyStore ks = null;
        // First, we load the key store
        try
        {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] pwdArray = null;

            if (null != trustPass)
            {
                pwdArray = trustPass.toCharArray();
            }
            // Read the file from the provided stream
            ks.load(keystoreFileStream, pwdArray);
            keystoreFileStream.close();
        }
        catch(Exception e)
        {
            ErrorException exp =
                    PGJDBCDriver.s_PostgreSQLMessages
                    .createGeneralException(
                            PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                            "Error loading the provided keystore");
            LogUtilities.logError(exp, m_log);
            throw exp;
        }

        // Retrieves the trust manager
        try
        {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            return tmf.getTrustManagers();
        }
        catch (Exception e)
        {
            ErrorException exp =
                    PGJDBCDriver.s_PostgreSQLMessages
                    .createGeneralException(
                            PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                            "Error retrieving the available trust managers");
            LogUtilities.logError(exp, m_log);
            throw exp;
        }
    }
    
    /**
     * This method generates a portal name for the connection.
     * @return portal id
     */
    private byte[] generateSynthteticPortalName(int i)
    {
        return (SYNTHETIC_PORTAL_NAME_SEED
            + "-" + i + "-" + System.nanoTime()).getBytes();
    }

    /**
     * This method generates a prepared statement name for the connection.
     * @return prepared statement id
     */
    private byte[] generateSynthteticPreparedStatementName()
    {
        return (SYNTHETIC_PREPARED_STATEMENT_NAME_SEED
            +  System.nanoTime()).getBytes();
    }
    
    /**
     * Check for time out. 
     * @param messagingContext
     */
    private void checkTimeOut(PGMessagingContext messagingContext) throws ErrorException {
        if (m_settings.m_socketTimeoutMS > 0)
        {
            if (null == messagingContext.peekNextMessage(m_settings.m_socketTimeoutMS)) {
                LogUtilities.logFatal("The Socket Has TimedOut.",m_log);
                ErrorException exp =
                        PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_SOCKET_TIMEOUT_ERR
                            .name());
                throw exp;
            }
        }
    }
    
    /**
     * Build an exception back to the caller.
     * @param e
     * @return the exception to throw back.
     *
     */
    private ErrorException buildError(Exception e)
    {
        ErrorException exceptionToReturn = null;
        if (null != m_fatalException)
        {
            exceptionToReturn = m_fatalException;
        }
        else
        {
            if (e instanceof ErrorException)
            {
                exceptionToReturn = (ErrorException) e;
            }
            else
            {

                ErrorException exp =
                    PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR
                        .name());
                exp.initCause(e);
                exceptionToReturn = exp;
            }
        }
        return exceptionToReturn;
    }
    
}
