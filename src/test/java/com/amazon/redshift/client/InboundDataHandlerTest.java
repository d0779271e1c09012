/*
 * Builds a stream of wire messages by hand (a two-column row description, two data rows, a command
 * completion and a ready signal) and feeds it to the inbound handler one byte per call. The
 * messaging context added as the handler's pipeline must end up with the rows and the row count
 * just as if each message had arrived whole. A message of a type the handler does not know must
 * then raise the synchronization-lost error.
 */
package com.amazon.redshift.client;

import static com.amazon.redshift.TestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.amazon.jdbc.communications.exceptions.MessageBoundarySyncronizationLostException;
import com.amazon.redshift.TestSupport;
import com.amazon.redshift.client.messages.inbound.CommandComplete;
import com.amazon.redshift.dataengine.PGResultSet;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The handler's message framing, without a server: messages that arrive split at any byte reach the
 * pipeline whole and in their operation.
 */
public class InboundDataHandlerTest
{
    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    /** Appends a message: type, length, then the body written by the body writer. */
    private void message(char type, Body body) throws IOException
    {
        // The body is written to its own buffer first so its size is known before the header; the
        // length counts its own four bytes but not the type byte, so 'Z' with its one-byte body
        // goes out as 'Z', 5, 'I'.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.write(new DataOutputStream(content));
        DataOutputStream out = new DataOutputStream(m_bytes);
        out.writeByte(type);
        out.writeInt(content.size() + 4);
        content.writeTo(out);
    }

    /**
     * Used instead of a standard functional interface so the body lambdas may throw IOException.
     */
    private interface Body
    {
        void write(DataOutputStream out) throws IOException;
    }

    @Test(timeout = 10000)
    public void messagesSplitAtEveryByteArriveWhole() throws Exception
    {
        message('T', out ->
        {
            out.writeShort(2);
            for (String name : new String[] { "a", "b" })
            {
                out.write(name.getBytes());
                out.writeByte(0);
                // Per field: the null-terminated name, six zero bytes, an int type id and eight
                // zero bytes; the two ids differ so that column a comes back as a Long and column
                // b as a String at the assertion below.
                out.write(new byte[6]);
                out.writeInt("a".equals(name) ? 23 : 25);
                out.write(new byte[8]);
            }
        });
        for (String[] row : new String[][] { { "1", "x" }, { "2", null } })
        {
            message('D', out ->
            {
                out.writeShort(2);
                for (String value : row)
                {
                    // A length of -1 with no bytes after it encodes NULL, as in the second row's
                    // second value.
                    out.writeInt((null == value) ? -1 : value.length());
                    out.write((null == value) ? new byte[0] : value.getBytes());
                }
            });
        }
        // The null-terminated tag "SELECT 2" is where the row count of 2 checked below comes from.
        message('C', out -> out.write("SELECT 2\0".getBytes()));
        message('Z', out -> out.writeByte('I'));

        InboundDataHandler handler = new InboundDataHandler(null, 0, FilterUtilities.translateLevel("NOTICE"));
        PGMessagingContext context = new PGMessagingContext(null, 0, 0, null, null, null);
        // The operation is opened before the pipeline is added so the messages fed next have an
        // operation to land in, read back below as index 0.
        context.openCurrentOperation();
        handler.addPipeline(context);
        for (byte b : m_bytes.toByteArray())
        {
            // With one byte per buffer every header and body is cut at every possible point, so
            // the handler must keep each partial message across calls.
            handler.handle(ByteBuffer.wrap(new byte[] { b }));
        }
        assertEquals(list(list(1L, "x"), list(2L, null)), TestSupport.rows(new PGResultSet(context, 0, null)));
        CommandComplete complete = context.getCommandCompleteMessage(0);
        assertEquals(2, complete.getNumRows());

        ByteBuffer unknown = ByteBuffer.allocate(5).put((byte) '?').putInt(4);
        // flip sets the limit to the five bytes written, so the handler sees the type '?' and an
        // empty body.
        unknown.flip();
        assertThrows(MessageBoundarySyncronizationLostException.class, () -> handler.handle(unknown));
    }
}
