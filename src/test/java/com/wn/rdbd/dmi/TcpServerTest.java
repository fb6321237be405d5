/*
 * Tests the adapter's TCP port as a client sees it: notify lines for monitoring entries, get,
 * gete, getd, call, setmode and getfile, closed and refused connections, and a forwarded port. In
 * start a second JVM runs ExampleHost with its own configuration and port; this process is then
 * configured with that port as cim.forwardPort.1, so its own port also serves the remote device.
 * The port, the remote process with its standard input and the printer adapter are static and
 * shared by every test; tests that add a listener or change the mode undo it before they end. Each
 * reply is read as a block that ends with an empty line.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adapter's TCP port, started by Context, with a client on this machine; a second adapter
 * process (the example host) serves the forwarded port.
 */
public class TcpServerTest {

    /**
     * Port of the TCP server that Context starts in this process.
     */
    private static int port;
    /**
     * The ExampleHost process; commands typed to it are written to remoteInput, its standard
     * input.
     */
    private static Process remote;
    private static OutputStream remoteInput;
    private static JavaCIMAdapter printer;

    @BeforeClass
    public static void start() throws Exception {
        // The remote port goes into the remote's own configuration folder, passed to it as a
        // system property.
        final int remotePort = TestConfig.freePort();
        final File remoteDir = TestConfig.write("tcpserver.port=" + remotePort);
        // Runs ExampleHost from source against the built classes, with its output and errors
        // written to host.out in its folder.
        remote = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", "-DWNJavaPOS.JavaCIMAdapter.dir=" + remoteDir,
                "examples/ExampleHost.java", TestConfig.PRINTER + ".Remote1")
                .redirectErrorStream(true).redirectOutput(new File(remoteDir, "host.out")).start();
        remoteInput = remote.getOutputStream();
        // Waits until the remote port accepts a connection and sends its first reply, then ends
        // that session with quit; an IOException means it is not listening yet, and the check is
        // retried.
        assertTrue("remote host started", TestConfig.await(() -> {
            try (Client c = new Client(null, remotePort)) {
                c.reply();
                c.out.write("quit\n".getBytes());
                return true;
            } catch (IOException e) {
                return false;
            }
        }));

        port = TestConfig.freePort();
        // The local configuration enables getfile and forwards the remote port.
        TestConfig.create("tcpserver.port=" + port, "tcpserver.getfile=true", "cim.forwardPort.1=" + remotePort);
        printer = new JavaCIMAdapter(TestConfig.PRINTER, "Printer1");
        // The cash changer is not kept in a field; it stays registered and answers get requests
        // for its category.
        new JavaCIMAdapter(TestConfig.CASHCHANGER, "CashChanger1");
        // the forwarded port's welcome is taken for an answer; wait until it has come
        final ForwardTCPIPPort forward = Context.getInstance().forwardTCPIPPorts().get(0);
        assertTrue("forwarded port connected", TestConfig.await(() -> forward.lastGetAnswer != null));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the input ends ExampleHost's read loop, after which it disposes its adapters and
        // ends; destroy is used only if it has not ended within ten seconds.
        remoteInput.close();
        if (!remote.waitFor(10, TimeUnit.SECONDS)) {
            remote.destroy();
        }
    }

    /** A client of a TCP port: each reply ends with an empty line. */
    static final class Client implements Closeable {
        /**
         * Created unconnected so it can be bound to a chosen local address before connecting.
         */
        final Socket socket = new Socket();
        final InputStream in;
        final OutputStream out;

        Client(final String localAddress, final int serverPort) throws IOException {
            if (localAddress != null) {
                // Port 0 lets the system choose the local port; only the address is chosen, as in
                // the refused-connection test.
                socket.bind(new InetSocketAddress(localAddress, 0));
            }
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort));
            // A reply that does not come fails the test with a timeout after ten seconds instead
            // of hanging it.
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        /** @return the reply as sent, without its empty last line */
        String reply() throws IOException {
            // all holds every character read; lineStart marks where the current line began.
            final StringBuilder all = new StringBuilder();
            int lineStart = 0;
            while (true) {
                final int c = in.read();
                if (c < 0) {
                    // The stream ended before the closing empty line; the message carries what had
                    // been read.
                    throw new EOFException(all.toString());
                }
                // Each byte is taken as one char, the same mapping as ISO-8859-1.
                all.append((char) c);
                if (c == '\n') {
                    final String line = all.substring(lineStart);
                    // An empty line in either line-end style closes the reply, and everything
                    // before it is returned, e.g. "a\r\n\r\n" gives "a\r\n".
                    if (line.equals("\n") || line.equals("\r\n")) {
                        return all.substring(0, lineStart);
                    }
                    lineStart = all.length();
                }
            }
        }

        String send(final String command) throws IOException {
            // The command ends with LF only.
            out.write((command + "\n").getBytes(StandardCharsets.ISO_8859_1));
            return reply();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static Client connect() throws IOException {
        final Client c = new Client(null, port);
        // Each session begins with a welcome reply; reading it here keeps later replies matched to
        // the commands sent.
        assertTrue(c.reply().startsWith("#Welcome"));
        return c;
    }

    @Test
    public void monitoringEntryReachesConnectedClient() throws Exception {
        try (Client c = connect()) {
            printer.addMonitoringEntry(JavaCIMAdapter.NOTICE, 11, 0, "cover open", "50% done");
            final String[] lines = c.reply().split("\r\n");
            // One line per key in a fixed order; NOTICE is sent as severity 2, and % in the
            // additional text is escaped as %25.
            assertEquals(9, lines.length);
            assertTrue(lines[0].startsWith("notify.date="));
            assertEquals("notify.severity=2", lines[1]);
            assertEquals("notify.computerName=" + Utils.getHostName(), lines[2]);
            assertEquals("notify.componentname=" + TestConfig.PRINTER, lines[3]);
            assertEquals("notify.instanceName=Printer1", lines[4]);
            assertEquals("notify.monitoringCode=11", lines[5]);
            assertEquals("notify.monitoringCodeExtended=0", lines[6]);
            assertEquals("notify.text=cover open", lines[7]);
            assertEquals("notify.additionalText=50%25 done", lines[8]);

            // a UPOS state change maps the codes
            printer.addMonitoringEntry(JavaCIMAdapter.NOTICE, 0, 3, "50% \"enabled\"", "");
            final String mapped = c.reply();
            // With monitoring code 0 the notify carries uposState and the new state in place of
            // the numbers; % and the double quote in the text become %25 and %22.
            assertTrue(mapped, mapped.contains("notify.monitoringCode=uposState\r\nnotify.monitoringCodeExtended=UPOS:ENABLED\r\n"
                    + "notify.text=50%25 %22enabled%22\r\nnotify.additionalText=\r\n"));
        }
    }

    @Test
    public void getGeteAndGetdOfADevice() throws Exception {
        try (Client c = connect()) {
            final String prefix = "inventory." + TestConfig.PRINTER + ".Printer1.";
            // get with category and open name: every line is
            // inventory.<category>.Printer1.<field>=<value>, without max lengths.
            final String get = c.send("get " + TestConfig.PRINTER + ".Printer1");
            for (String line : get.split("\r\n")) {
                assertTrue(line, line.startsWith(prefix));
            }
            assertTrue(get, get.contains(prefix + "CONF_OPENNAME=Printer1\r\n"));
            assertFalse(get, get.contains(".maxlength="));

            // gete adds a maxlength and a description line after each field that has a value;
            // DEVICE_CONFIGURATION, never set, is not listed.
            final String gete = c.send("gete " + TestConfig.PRINTER + ".Printer1");
            assertTrue(gete, gete.contains(prefix + "CONF_OPENNAME.maxlength=40\r\n" + prefix
                    + "CONF_OPENNAME.description=Driver open name\r\n"));
            assertFalse(gete, gete.contains("DEVICE_CONFIGURATION"));

            // getd lists the fields without a value, with their maxlength but no value line.
            final String getd = c.send("getd " + TestConfig.PRINTER + ".Printer1");
            assertTrue(getd, getd.contains(prefix + "DEVICE_CONFIGURATION.maxlength=80\r\n"));
            assertFalse(getd, getd.contains(prefix + "DEVICE_CONFIGURATION="));

            // get with only a category covers the devices of that category and no other.
            final String cashChanger = c.send("get " + TestConfig.CASHCHANGER);
            assertTrue(cashChanger, cashChanger.contains("CashChanger1.CONF_OPENNAME=CashChanger1\r\n"));
            assertFalse(cashChanger, cashChanger.contains("Printer1"));
        }
    }

    @Test
    public void callAnsweredByListenerOrItsException() throws Exception {
        final CIMInventoryBackCall11 listener = new CIMInventoryBackCall11() {
            public void CIMInventorQueryOccurred(final String groupClassName, final String keyName) {
            }

            public void CIMInventorySetCommandReceived(final String group, final String key, final String property,
                    final String value) {
            }

            public String CIMInventoryCALLCommandReceived(final String groupClassName, final String keyName,
                    final String methodName, final String[] arguments, final int argumentCount) {
                if (methodName.equals("add")) {
                    return (Integer.parseInt(arguments[0]) + Integer.parseInt(arguments[1])) + "\nok";
                }
                throw new IllegalStateException("no " + methodName);
            }
        };
        printer.addCIMInventoryBackCallListener(listener);
        try (Client c = connect()) {
            final String call = "call " + TestConfig.PRINTER + ".Printer1 ";
            // The arguments after the method name are split at blanks, so add 2 3 passes 2 and 3;
            // the reply shows the listener's answer 5\nok with its last line given as
            // call.return=ok.
            assertEquals("5\ncall.return=ok\r\n", c.send(call + "add 2 3"));
            // The listener's exception becomes one ERROR line with its class and message; the
            // session goes on, as the last call shows.
            assertEquals("ERROR Exception:java.lang.IllegalStateException " + TestConfig.PRINTER
                    + ".Printer1 call:java.lang.IllegalStateException: no fail\r\n", c.send(call + "fail"));
            // CashChanger1 has no listener, so its call gets an empty reply.
            assertEquals("", c.send("call " + TestConfig.CASHCHANGER + ".CashChanger1 add 1 2"));
            assertEquals("9\ncall.return=ok\r\n", c.send(call + "add 4 5"));
        } finally {
            printer.removeCIMInventoryBackCallListener(listener);
        }
    }

    @Test
    public void getfileOfAFileInUueMode() throws Exception {
        final File folder = Files.createTempDirectory("getfile").toFile();
        final File file = new File(folder, "data.bin");
        final byte[] content = new byte[50];
        for (int i = 0; i < content.length; i++) {
            // Bytes from -60 up to 283 cast to a byte, 27, cover negative and positive values; 50
            // bytes leave the last group of three incomplete.
            content[i] = (byte) (i * 7 - 60);
        }
        Files.write(file.toPath(), content);
        try (Client c = connect()) {
            // uue mode makes getfile send the file uuencoded.
            assertEquals("# mode ascii IS NOW uue\r\n", c.send("setmode ascii uue"));
            // The reply is a filename line, a #begin line, the data lines and a #end line.
            final String[] lines = c.send("getfile " + file).split("\r\n");
            assertEquals("# filename \"" + file + "\"", lines[0]);
            assertEquals("#begin 644 " + file, lines[1]);
            assertEquals("#end 644 " + file, lines[lines.length - 1]);
            final ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            for (int l = 2; l < lines.length - 1; l++) {
                final String line = lines[l];
                // The character at index 1 gives the line's byte count as (c - 32) & 0x3F; groups
                // of four characters start at index 2.
                final int n = (line.charAt(1) - 32) & 0x3F;
                for (int i = 2, k = 0; k < n; i += 4) {
                    final int c1 = (line.charAt(i) - 32) & 0x3F, c2 = (line.charAt(i + 1) - 32) & 0x3F;
                    final int c3 = (line.charAt(i + 2) - 32) & 0x3F, c4 = (line.charAt(i + 3) - 32) & 0x3F;
                    // Four 6-bit values give three bytes; k counts bytes written, so the padding
                    // of the last group is not decoded.
                    final int[] b = { (c1 << 2) | (c2 >> 4), (c2 << 4) | (c3 >> 2), (c3 << 6) | c4 };
                    for (int j = 0; j < 3 && k < n; j++, k++) {
                        decoded.write(b[j] & 0xFF);
                    }
                }
            }
            // Compared as ISO-8859-1 strings, which map each byte to one char, so equal strings
            // mean equal bytes.
            assertEquals(new String(content, StandardCharsets.ISO_8859_1), decoded.toString("ISO-8859-1"));

            // A folder gives a listing with a #| line per entry.
            final String listing = c.send("getfile " + folder);
            assertTrue(listing, listing.contains("#|data.bin "));
            assertEquals("# mode ascii IS NOW lf\r\n", c.send("setmode ascii lf"));
        }
    }

    @Test
    public void setmodeAndGetfileRules() throws Exception {
        final File file = Files.createTempFile("getfile", ".txt").toFile();
        Files.write(file.toPath(), "a\nb".getBytes(StandardCharsets.ISO_8859_1));
        final int otherPort = TestConfig.freePort();
        // A TCPServer built directly on another port for the same printer; it refuses getfile
        // although this configuration enables tcpserver.getfile.
        final TCPServer withoutGetfile = new TCPServer(printer, otherPort);
        withoutGetfile.startServer();
        try (Client c = connect()) {
            // An invalid mode value leaves the mode as it was; setmode alone reports it.
            assertEquals("# mode ascii: illegal value 'bin': ignored.\r\n", c.send("setmode ascii bin"));
            assertEquals("# ascii IS lf\r\n", c.send("setmode"));
            // In lf mode the file's lines are joined by LF, each prefixed with #|, while the
            // reply's own line end stays CRLF; crlf mode puts CRLF between the file's lines too.
            assertTrue(c.send("getfile " + file).endsWith("\r\n#|a\n#|b\r\n"));
            assertEquals("# mode ascii IS NOW crlf\r\n", c.send("setmode ascii crlf"));
            assertTrue(c.send("getfile " + file).endsWith("\r\n#|a\r\n#|b\r\n"));
            assertEquals("# mode ascii IS NOW lf\r\n", c.send("setmode ascii lf"));
            // A file that cannot be read gives an error line after the header.
            assertTrue(c.send("getfile " + file + ".missing").contains("\r\n# error reading file: "));
        }
        try (Client c = new Client(null, otherPort)) {
            // Reads the welcome of the second server.
            c.reply();
            assertEquals("? getfile command  not allowed! Try ? or help for getting commands \r\n", c.send("getfile " + file));
            assertFalse(c.send("help").contains("getfile"));
        } finally {
            // Stopped in finally so its port is released even when an assertion fails.
            withoutGetfile.stopServer();
        }
    }

    @Test
    public void connectionEndedOrResetByTheClientIsClosedAndForgotten() throws Exception {
        final TCPServer server = Context.getInstance().getTcpServer();
        // the end of the client's stream ends the session, with no reply
        try (Client ended = connect()) {
            // Half-closing makes the server see the end of the stream and close without a reply;
            // connect has already read the welcome, so the next read gets -1.
            ended.socket.shutdownOutput();
            assertEquals(-1, ended.in.read());
        }
        final Client c = connect();
        // Linger 0 makes close send a reset instead of a normal end.
        c.socket.setSoLinger(true, 0);
        c.close();
        // The server notices the end of each session on its own thread, so this waits until every
        // connection slot is null; the output streams must then be null as well.
        assertTrue(TestConfig.await(() -> {
            for (Thread t : server.connections) {
                if (t != null) {
                    return false;
                }
            }
            return true;
        }));
        for (DataOutputStream out : server.connectionsOut) {
            assertNull(out);
        }
    }

    @Test
    public void connectionFromAnotherAddressIsRefused() throws Exception {
        try (Client c = new Client("127.0.0.2", port)) {
            final byte[] buffer = new byte[200];
            int n = 0;
            // Reads until the end of the stream, when read returns -1, or until the buffer is
            // full.
            for (int r; (r = c.in.read(buffer, n, buffer.length - n)) > 0;) {
                n += r;
            }
            assertEquals("JavaCIMAdapter: connection closed - remote access not allowed.\r\n",
                    new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
        }
        // the refusal is also a monitoring entry; let it pass before the next client connects
        Thread.sleep(300);
    }

    @Test
    public void getCarriesTheForwardedPortAndItsNotifyIsRelayed() throws Exception {
        try (Client c = connect()) {
            // get with no argument also lists the remote host's Remote1, fetched through the
            // forwarded port.
            final String get = c.send("get");
            assertTrue(get, get.contains("inventory." + TestConfig.PRINTER + ".Remote1.CONF_OPENNAME=Remote1\r\n"));
            assertTrue(get, get.contains("inventory." + TestConfig.PRINTER + ".Printer1.CONF_OPENNAME=Printer1\r\n"));

            // ExampleHost reads this as a mon command: severity 2, code 12, extended code 0 and
            // the rest of the line as text; its notify is relayed to this client.
            remoteInput.write("mon Remote1 2 12 0 relayed cover closed\n".getBytes(StandardCharsets.ISO_8859_1));
            remoteInput.flush();
            final String[] lines = c.reply().split("\r\n");
            assertEquals(9, lines.length);
            assertEquals("notify.instanceName=Remote1", lines[4]);
            assertEquals("notify.text=relayed cover closed", lines[7]);
            // get for the remote device alone is answered through the forwarded port as well.
            assertTrue(c.send("get " + TestConfig.PRINTER + ".Remote1").contains("Remote1.CONF_OPENNAME=Remote1"));
        }
    }

    @Test
    public void forwardedPortKeepsANotifyBeingReadAndStops() throws Exception {
        // A plain ServerSocket plays the remote adapter; the client c receives what the forward
        // relays.
        try (ServerSocket peerPort = new ServerSocket(0); Client c = connect()) {
            final ForwardTCPIPPort forward = new ForwardTCPIPPort(peerPort.getLocalPort());
            // The listener thread connects to the peer port, and accept below takes that
            // connection.
            forward.startListenerThread();
            try (Socket peer = peerPort.accept()) {
                // The first line of a notify, not yet closed by an empty line; the forward holds
                // it in currentPackage.
                peer.getOutputStream().write("notify.date=1\r\n".getBytes(StandardCharsets.ISO_8859_1));
                assertTrue(TestConfig.await(() -> forward.currentPackage.size() == 1));
                // the rest of the notify, then the answer, once the command has come
                final Thread peerThread = new Thread(() -> {
                    // Waits until the get command has arrived, then finishes the notify and sends
                    // the answer, each block closed by an empty line.
                    try {
                        while (peer.getInputStream().read() != '\n') {
                        }
                        peer.getOutputStream().write("notify.severity=2\r\n\r\nanswer\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                peerThread.start();
                // The command gets the answer lines, not the notify that was in progress.
                assertArrayEquals(new String[] { "answer", "" }, forward.sendGetCommand("get", 10000));
                // The finished notify is relayed whole, with both lines in order.
                assertEquals("notify.date=1\r\nnotify.severity=2\r\n", c.reply());

                forward.stopListenerThread();
                // Waits until stopListenerThread has ended the thread.
                assertTrue(TestConfig.await(() -> !forward.theThread.isAlive()));
            }
        }
    }

    @Test(timeout = 60000)
    public void testMainPrintsEachReplyOnceAndEndsOnEndOnQuitOrAtTheEndOfInput() throws Exception {
        final String out = testMain("help\nget " + TestConfig.CASHCHANGER + "\nend\n");
        // Answers are numbered from 0, one per command: help, get and end.
        final int a0 = out.indexOf("ANSWER #0 IS"), a1 = out.indexOf("ANSWER #1 IS"), a2 = out.indexOf("ANSWER #2 IS");
        assertTrue(out, a0 > 0 && a1 > a0 && a2 > a1);
        assertTrue(out, out.substring(a0, a1).contains("#Commands are:"));
        assertFalse(out, out.substring(a1, a2).contains("#Commands are:"));
        assertTrue(out, out.substring(a1, a2).contains("CashChanger1.CONF_OPENNAME=CashChanger1"));
        // end is sent and answered as unknown, and TestMain stops there, so no fourth answer
        // exists.
        assertTrue(out, out.substring(a2).contains("? unknown commands"));
        assertFalse(out, out.substring(a2).contains("inventory."));
        assertFalse(out, out.contains("ANSWER #3"));

        // the server closes the connection on quit
        final String quit = testMain("help\nquit\n");
        // The server closes the connection after answering quit, and TestMain ends.
        assertTrue(quit, quit.contains("ANSWER #1 IS"));
        assertFalse(quit, quit.contains("ANSWER #2"));
        // At the end of input TestMain ends after the one answer.
        final String endOfInput = testMain("help\n");
        assertTrue(endOfInput, endOfInput.contains("ANSWER #0 IS"));
        assertFalse(endOfInput, endOfInput.contains("ANSWER #1"));
    }

    /** Runs TestMain with the typed lines, which it must end with 0; returns what it printed. */
    private static String testMain(final String lines) throws Exception {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream oldOut = System.out;
        final InputStream oldIn = System.in;
        final byte[] typed = lines.getBytes(StandardCharsets.ISO_8859_1);
        // Replaces System.in: the first read waits for the printed welcome, then the typed bytes
        // are given one at a time and -1 after the last.
        System.setIn(new InputStream() {
            private int pos = 0;

            @Override
            public int read() throws IOException {
                try {
                    // the user types after the welcome has arrived
                    if (pos == 0 && !TestConfig.await(() -> printed.toString().contains("FROM SERVER: #Welcome"))) {
                        // If the welcome never comes, the input looks empty and TestMain ends.
                        return -1;
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
                return pos < typed.length ? typed[pos++] : -1;
            }
        });
        // Captures everything TestMain prints, which the first read above watches for the welcome.
        System.setOut(new PrintStream(printed, true));
        final int rc;
        try {
            rc = new TestMain().doIt("localhost", port);
        } finally {
            // The original streams are put back even when doIt throws.
            System.setOut(oldOut);
            System.setIn(oldIn);
        }
        // On a nonzero return the printed output is the failure message.
        assertEquals(printed.toString(), 0, rc);
        return printed.toString();
    }
}
