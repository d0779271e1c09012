/*
 * Logs in to the test server through PGJDBCConnection under each password kind and each SSL mode,
 * and checks the failures by the text of the ErrorException thrown. Two local sockets stand in for
 * misbehaving servers: a relay that refuses SSL and forwards everything else to the real server,
 * and a listener that never answers. The verifying SSL modes are driven by the JVM trust-store
 * system properties, which the test saves and restores around its changes. The last test watches
 * pg_stat_activity from a second connection to see that close really ends the server session.
 */
package com.amazon.redshift.core;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.redshift.TestSupport;
import com.amazon.redshift.core.PGJDBCSettings.AuthMech;
import com.amazon.support.exceptions.ErrorException;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;

/**
 * Logins, SSL modes, the login time-out and the end of a session, against the test server.
 */
public class ConnectionTest
{
    /**
     * Yields this session's own SSL flag, so login returns Boolean true or false.
     */
    private static final String SSL_IN_USE = "select ssl from pg_stat_ssl where pid = pg_backend_pid()";
    private static final String TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

    /**
     * Logs in with the settings, runs the query and returns the first value of its only row.
     */
    private static Object login(PGJDBCSettings settings, String sql) throws ErrorException
    {
        PGJDBCConnection connection = TestSupport.connect(settings);
        try
        {
            // Closing in finally ends the session even when the query or the assertion after it
            // fails.
            return TestSupport.row(connection.createStatement(false), sql).get(0);
        }
        finally
        {
            connection.close();
        }
    }

    private static String loginError(PGJDBCSettings settings)
    {
        // assertThrows fails the test if the login succeeds, so the message returned is always
        // from a real failure.
        return assertThrows(ErrorException.class, () -> login(settings, "select 1")).getMessage();
    }

    private static PGJDBCSettings settings(String user, AuthMech mech)
    {
        PGJDBCSettings settings = TestSupport.settings(user, null);
        settings.m_authMech = mech;
        return settings;
    }

    /**
     * A JKS trust store holding the server certificate, with password "changeit".
     */
    private static File trustStore() throws Exception
    {
        // load(null, null) makes an empty store that the server certificate is then added to; the
        // file is written so it can be named by the trust-store property.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        try (FileInputStream in = new FileInputStream(TestSupport.CERT))
        {
            store.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File file = File.createTempFile("trust", ".jks");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            store.store(out, "changeit".toCharArray());
        }
        return file;
    }

    /**
     * A server on this machine that refuses every SSL request and relays every other connection to
     * the test server.
     */
    private static ServerSocket sslRefusingRelay() throws IOException
    {
        // Port 0 takes any free port, and binding to loopback keeps the relay off the network.
        ServerSocket relay = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() ->
        {
            try
            {
                while (true)
                {
                    Socket client = relay.accept();
                    // The first eight bytes of a new connection are length and request code; only
                    // the code at bytes 4 to 7 is checked.
                    byte[] first = client.getInputStream().readNBytes(8);
                    if (80877103 == ByteBuffer.wrap(first).getInt(4))
                    {
                        // The single 'N' byte is the refusal the REQUIRE case must turn into an
                        // error and the PREFER case must get past.
                        client.getOutputStream().write('N');
                        client.close();
                        continue;
                    }
                    Socket server = new Socket(TestSupport.HOST, TestSupport.PORT);
                    // The eight bytes already read are no longer on the client stream, so they are
                    // sent on first or the server would see a cut-off start.
                    server.getOutputStream().write(first);
                    // One copying thread per direction lets both sides talk at once.
                    relay(client.getInputStream(), server);
                    relay(server.getInputStream(), client);
                }
            }
            catch (IOException closed)
            {
                // The test is over.
            }
        });
        // Daemon threads keep a relay still waiting on accept from holding the JVM open; closing
        // the relay makes accept throw and ends the loop.
        accepting.setDaemon(true);
        accepting.start();
        return relay;
    }

    private static void relay(InputStream from, Socket to)
    {
        Thread copying = new Thread(() ->
        {
            // Closing the destination when the source ends passes end-of-stream on to the other
            // side.
            try (Socket out = to)
            {
                from.transferTo(out.getOutputStream());
            }
            catch (IOException closed)
            {
                // Either end closed.
            }
        });
        copying.setDaemon(true);
        copying.start();
    }

    private static void restore(String key, String value)
    {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (null == value)
        {
            System.clearProperty(key);
        }
        else
        {
            System.setProperty(key, value);
        }
    }

    @Test(timeout = 60000)
    public void logsInWithTrustCleartextAndMd5() throws Exception
    {
        // Each pair is user and password; a successful login must report the same user as
        // current_user.
        String[][] logins = { { TestSupport.TRUST_USER, null }, { "jdbc_clear", "clearpw" }, { "jdbc_md5", "md5pw" } };
        for (String[] user : logins)
        {
            assertEquals(user[0], login(TestSupport.settings(user[0], user[1]), "select current_user"));
        }
    }

    @Test(timeout = 60000)
    public void failedLoginsEndInClearErrors()
    {
        assertThat(loginError(TestSupport.settings("jdbc_clear", null)), containsString("Password required"));
        // A wrong password passes the server's own FATAL text through, while a missing password
        // and an unsupported method are reported by the driver.
        assertThat(loginError(TestSupport.settings("jdbc_md5", "wrong")),
            containsString("FATAL: password authentication failed for user \"jdbc_md5\""));
        assertThat(loginError(TestSupport.settings("jdbc_scram", "scrampw")),
            containsString("Unsupported authentication method"));
    }

    @Test(timeout = 60000)
    public void sslModes() throws Exception
    {
        assertEquals(false, login(settings(TestSupport.TRUST_USER, AuthMech.DISABLE), SSL_IN_USE));
        // jdbc_ssl cannot log in without encryption, so DISABLE must fail with the server's
        // refusal.
        assertThat(loginError(settings("jdbc_ssl", AuthMech.DISABLE)), containsString("no encryption"));
        assertEquals(true, login(settings(TestSupport.TRUST_USER, AuthMech.PREFER), SSL_IN_USE));
        assertEquals(true, login(settings("jdbc_ssl", AuthMech.REQUIRE), SSL_IN_USE));

        // A server that refuses SSL: PREFER goes on without it, REQUIRE ends in a clear error.
        try (ServerSocket relay = sslRefusingRelay())
        {
            PGJDBCSettings refused = settings(TestSupport.TRUST_USER, AuthMech.PREFER);
            // Pointing at the relay makes the same user go through a server that answers every SSL
            // request with a refusal.
            refused.m_host = relay.getInetAddress().getHostAddress();
            refused.m_port = relay.getLocalPort();
            assertEquals(false, login(refused, SSL_IN_USE));
            refused.m_authMech = AuthMech.REQUIRE;
            assertThat(loginError(refused), containsString("The server refused the SSL request."));
        }

        String savedStore = System.getProperty(TRUST_STORE);
        String savedPassword = System.getProperty(TRUST_STORE_PASSWORD);
        // The temporary store is deleted in finally along with restoring both properties, so later
        // tests see the JVM as before.
        File trusting = trustStore();
        try
        {
            System.setProperty(TRUST_STORE_PASSWORD, "changeit");
            for (AuthMech mech : new AuthMech[] { AuthMech.VERIFY_CA, AuthMech.VERIFY_FULL })
            {
                // The property is set again on each pass because the end of the previous pass
                // cleared it; the test needs it to be read at each login, not once per JVM.
                System.setProperty(TRUST_STORE, trusting.getPath());
                assertEquals(mech.name(), true, login(settings("jdbc_ssl", mech), SSL_IN_USE));
                // Without the property the JVM's own store is read, which does not hold the cert.
                System.clearProperty(TRUST_STORE);
                assertThat(loginError(settings("jdbc_ssl", mech)), containsString("PKIX"));
            }
        }
        finally
        {
            restore(TRUST_STORE, savedStore);
            restore(TRUST_STORE_PASSWORD, savedPassword);
            trusting.delete();
        }
    }

    @Test(timeout = 60000)
    public void allowTriesPlainThenSsl() throws Exception
    {
        // ALLOW goes without SSL when the plain login works, and jdbc_ssl, which is refused in
        // plain text, must still get in, and does so over SSL.
        assertEquals(false, login(settings(TestSupport.TRUST_USER, AuthMech.ALLOW), SSL_IN_USE));
        assertEquals(true, login(settings("jdbc_ssl", AuthMech.ALLOW), SSL_IN_USE));
    }

    @Test(timeout = 30000)
    public void loginTimesOutOnSilentServer() throws Exception
    {
        // The listener never calls accept, but the system still completes the connect into its
        // backlog, so the login gets a socket and then waits for a reply that never comes; the
        // one-second time-out must end it well inside the test's own limit.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            PGJDBCSettings settings = TestSupport.settings(TestSupport.TRUST_USER, null);
            settings.m_host = silent.getInetAddress().getHostAddress();
            settings.m_port = silent.getLocalPort();
            settings.m_loginTimeoutMS = 1000;
            // Lower-casing lets the message say "Timed out" or "timed out".
            assertThat(loginError(settings).toLowerCase(), containsString("timed out"));
        }
    }

    @Test(timeout = 60000)
    public void closeEndsTheSession() throws Exception
    {
        // A second, separate session is needed to see from the server side whether the closed one
        // is gone.
        PGJDBCConnection watcher = TestSupport.connect();
        try
        {
            PGJDBCConnection connection = TestSupport.connect();
            Object pid = TestSupport.row(connection.createStatement(false), "select pg_backend_pid()").get(0);
            connection.close();
            // After close the client must refuse use rather than report a state.
            assertThrows(ErrorException.class, () -> connection.getPostgresqlClient().isConnected());

            // Prepared once and run again on each pass, with the pid bound as text through the
            // parameter metadata the server reports.
            IQueryExecutor listed = watcher.createStatement(false).createDataEngine()
                .prepare("select count(*) from pg_stat_activity where pid = ?");
            // Backend exit is not instant after the client leaves, so the count is polled every 50
            // ms for up to ten seconds.
            long deadline = System.currentTimeMillis() + 10000;
            while (true)
            {
                listed.execute(TestSupport.contexts(listed.getMetadataForParameters(), new String[] { pid.toString() }), null);
                List<?> rows = (List<?>) TestSupport.results(listed).get(0);
                // count(*) comes back as a Long; zero means the backend is no longer listed.
                if (0L == (Long) ((List<?>) rows.get(0)).get(0))
                {
                    break;
                }
                assertTrue("backend " + pid + " still listed", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
            listed.close();
        }
        finally
        {
            watcher.close();
        }
    }
}
