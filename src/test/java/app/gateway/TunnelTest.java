/*
 * Runs tunnels end to end on loopback. Each test starts a JDK HttpServer, which echoes POST bodies
 * and sends BODY for other methods, and an in-process GatewayStandIn with one account. Gateway
 * ports lead to that web server or to echoServer. listen attaches a key exchange and configures an
 * entry on a free port, and tearDown resets the table so listeners close before the gateway and
 * web server stop. The tests cover media kinds, HTTP proxy authentication, failure codes, frame
 * sizes, the FTP relay, closing entries and token removal.
 */
package app.gateway;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import gatewaystandin.GatewayStandIn;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TunnelTest {
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    /**
     * The table sends this full HTTP response when it ends relays; the token test checks that
     * clients receive it.
     */
    static final String LOGOUT = "HTTP/1.0 200 OK\r\n\r\nlogged out";
    static final byte[] BODY = new byte[300 * 1024];
    static {
        // A fixed seed makes the 300 KiB body the same on every run.
        new Random(1).nextBytes(BODY);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer web;
    GatewayStandIn gateway;
    ConnectionTable table;

    @Before
    public void setUp() throws Exception {
        web = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
        web.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            byte[] answer = exchange.getRequestMethod().equals("POST") ? request : BODY;
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        web.start();
        Map<String, String> users = new HashMap<>();
        users.put("alice", "wonder");
        gateway = new GatewayStandIn(LOCAL, users);
        // HttpProxyConnector settings are static and shared; every setUp restores mode 2, while
        // the proxy address and port set by the proxy test persist.
        HttpProxyConnector.setAuthMode(2);
    }

    @After
    public void tearDown() {
        if (table != null) table.resetAll();
        gateway.close();
        web.stop(0);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            // The port is released on close, so it is free only when probed.
            return s.getLocalPort();
        }
    }

    MediaKit rsaMedia() throws Exception {
        String path = new File(tmp.getRoot(), "rsa.key").getPath();
        // Each call creates rsa.key again in this test's folder.
        MediaKitTest.create(MediaKit.SOFTWARE_MEDIA, path, MediaKit.KEY_TYPE_RSA, "0");
        return MediaKitTest.open(path, "secret");
    }

    /** Starts a listener as the applet does: a KeyExchangeClient attached to the table, then the entry. */
    int listen(KeyExchangeEngine kx, int mode, int gatewayPort) throws Exception {
        // The table is created on the first call and reused, so several listen calls in one test
        // share it; each call attaches its key exchange before configuring.
        if (table == null) table = new ConnectionTable();
        table.attachKeyExchange(kx);
        int port = freePort();
        assertTrue(table.configureEntry(port, LOCAL, gatewayPort, mode, "", "", false, LOGOUT, 0, 0));
        return port;
    }

    static Socket connect(int port) throws Exception {
        // Retries up to 52 times, 100 ms apart, then rethrows the last ConnectException.
        for (int i = 0; ; i++) {
            try {
                return new Socket(LOCAL, port);
            } catch (ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static byte[] exchange(int port, String request) throws Exception {
        try (Socket s = connect(port)) {
            s.setSoTimeout(60000);
            // ISO-8859-1 maps each char to one byte. readAllBytes returns only when the peer
            // closes, which an HTTP/1.0 reply does.
            s.getOutputStream().write(request.getBytes("ISO-8859-1"));
            return s.getInputStream().readAllBytes();
        }
    }

    static byte[] body(byte[] response) {
        String text = new String(response, java.nio.charset.StandardCharsets.ISO_8859_1);
        // The body starts after the first blank line; a response with no header end fails the
        // assertion and shows the text.
        int start = text.indexOf("\r\n\r\n");
        assertTrue(text, start > 0);
        return Arrays.copyOfRange(response, start + 4, response.length);
    }

    int webPort() {
        return web.getAddress().getPort();
    }

    /** A TCP server that echoes what it reads; returns its port. */
    static int echoServer() throws Exception {
        // Backlog 50 on loopback. Each accepted client gets its own thread that copies input to
        // output until the client closes; the accept loop ends when the server socket fails. It is
        // never closed, and the daemon flag lets the JVM exit.
        ServerSocket server = new ServerSocket(0, 50, LOCAL);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            c.getInputStream().transferTo(c.getOutputStream());
                        } catch (Exception e) {
                        }
                    }).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    static void echoes(Socket s, String text) throws Exception {
        s.setSoTimeout(30000);
        s.getOutputStream().write(text.getBytes());
        byte[] back = new byte[text.length()];
        // readFully waits for exactly as many bytes as were sent; the texts are ASCII, so chars
        // and bytes match.
        new java.io.DataInputStream(s.getInputStream()).readFully(back);
        assertEquals(text, new String(back));
    }

    static void echoesThrough(int port) throws Exception {
        // Two round trips on one connection: each must come back whole before the next is sent.
        try (Socket s = connect(port)) {
            echoes(s, "hello");
            echoes(s, "gateway");
        }
    }

    static void awaitFree(int port) throws Exception {
        for (int i = 0; ; i++) {
            // The port can be bound again once the listener has closed; this waits up to about
            // five seconds.
            try (ServerSocket s = new ServerSocket(port)) {
                return;
            } catch (java.io.IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void httpGetRunsTheFullExchangeThenResumes() throws Exception {
        KeyExchangeClient kx = new KeyExchangeClient(rsaMedia());
        // gateway.listen returns the gateway port that leads to the web server. The test expects
        // kind 1 before the first request and 0 after it, and the second request must still
        // succeed.
        int port = listen(kx, 2, gateway.listen(0, new InetSocketAddress(LOCAL, webPort()), false));
        assertEquals(1, kx.getKxState().getKxKind());
        assertArrayEquals(BODY, body(exchange(port, "GET / HTTP/1.0\r\n\r\n")));
        assertEquals(0, kx.getKxState().getKxKind());
        assertArrayEquals(BODY, body(exchange(port, "GET / HTTP/1.0\r\n\r\n")));
    }

    @Test
    public void httpPostGoesThroughTheProxyRelay() throws Exception {
        int port = listen(new KeyExchangeClient(rsaMedia()), 2, gateway.listen(0, new InetSocketAddress(LOCAL, webPort()), false));
        char[] text = new char[60000];
        Arrays.fill(text, 'p');
        String post = new String(text);
        // The 60000-byte body matches its Content-Length header, and the echoed body must come
        // back unchanged.
        byte[] answer = exchange(port, "POST / HTTP/1.0\r\nContent-Length: 60000\r\n\r\n" + post);
        assertEquals(post, new String(body(answer)));
    }

    @Test
    public void plainTcpGoesThroughTheGatewaySession() throws Exception {
        int port = listen(new KeyExchangeClient(rsaMedia()), 0, gateway.listen(0, new InetSocketAddress(LOCAL, echoServer()), false));
        // Run twice, so each new client connection must also work through a fresh session.
        echoesThrough(port);
        echoesThrough(port);
    }

    @Test
    public void everyMediaKindCompletesTheExchange() throws Exception {
        int gatewayPort = gateway.listen(0, new InetSocketAddress(LOCAL, echoServer()), false);
        String dsa = new File(tmp.getRoot(), "dsa.key").getPath();
        MediaKitTest.create(MediaKit.SOFTWARE_MEDIA, dsa, MediaKit.KEY_TYPE_DSA, "1");
        Pkcs11MediaTest.tokensFolder();
        // A DSA file media, token number 1 (card2) with its PIN, anonymous media, and a
        // user/password pair the gateway knows.
        MediaKit[] kits = {
            MediaKitTest.open(dsa, "secret"),
            new MediaKit(MediaKit.PKCS11_MEDIA, "567890", "", 1, MediaKit.bytesToHex("bob".getBytes())),
            new MediaKit(),
            new MediaKit("alice", "wonder"),
        };
        // The DSA media gets a 40-byte proprietary certificate before use.
        kits[0].putCertificate("ca", MediaKit.bytesToHex(new byte[40]).replace('0', '5'), MediaKit.CERT_TYPE_DSA_PROPRIETARY);
        for (MediaKit kit : kits) {
            // A fresh table for each media; resetAll at the end of the loop closes the previous
            // listener first.
            table = null;
            int port = listen(new KeyExchangeClient(kit), 0, gatewayPort);
            echoesThrough(port);
            echoesThrough(port);
            table.resetAll();
        }
        gateway.kxBits = 2; // the DH path alone takes the DSA media
        table = null;
        echoesThrough(listen(new KeyExchangeClient(MediaKitTest.open(dsa, "secret")), 0, gatewayPort));
        table.resetAll();
        // Restored after the DSA run.
        gateway.kxBits = 6;
        try {
            // runExchange is called directly on a SocketConnection; a wrong password gives code 26
            // with this text.
            new KeyExchangeClient(new MediaKit("alice", "wrong")).runExchange(new SocketConnection(LOCAL, gatewayPort));
            fail();
        } catch (GatewayErrors.GatewayException e) {
            assertEquals(26, e.getErrorCode());
            assertEquals("Wrong user name or password", e.getErrorText());
        }
    }

    @Test
    public void tunnelsThroughAnHttpProxyWithBasicAuthentication() throws Exception {
        int proxyPort = freePort();
        File conf = tmp.newFile("tinyproxy.conf");
        // A tinyproxy config with a free port, loopback only, basic authentication and a long
        // timeout; tinyproxy must be on the PATH, and -d keeps it in the foreground so destroy
        // stops it.
        java.nio.file.Files.writeString(conf.toPath(), "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 600\n"
                + "Allow 127.0.0.1\nBasicAuth alice wonder\nLogLevel Error\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(tmp.newFile("tinyproxy.log")).start();
        try {
            HttpProxyConnector.setProxyAddress(LOCAL);
            HttpProxyConnector.setProxyPort(proxyPort);
            // Static proxy settings: mode 1 with the proxy's address and port. Each entry passes
            // its own proxy user and password.
            HttpProxyConnector.setAuthMode(1);
            int gatewayPort = gateway.listen(0, new InetSocketAddress(LOCAL, webPort()), false);
            table = new ConnectionTable();
            table.attachKeyExchange(new KeyExchangeClient(new MediaKit()));
            int port = freePort(), refused = freePort();
            table.configureEntry(port, LOCAL, gatewayPort, 2, "alice", "wonder", false, LOGOUT, 0, 0);
            table.configureEntry(refused, LOCAL, gatewayPort, 2, "alice", "wrong", false, LOGOUT, 0, 0);
            assertArrayEquals(BODY, body(exchange(port, "GET / HTTP/1.0\r\n\r\n")));
            // With the wrong proxy password the client gets no bytes at all, only a closed
            // connection.
            assertEquals(0, exchange(refused, "GET / HTTP/1.0\r\n\r\n").length);
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void failedSetupsCloseTheClientAndKeepTheirCodes() throws Exception {
        int gatewayPort = gateway.listen(0, new InetSocketAddress(LOCAL, echoServer()), false);
        try (Socket client = connect(echoServer())) {
            // The constructor itself throws with code 26 when the credentials are wrong.
            new GatewaySession(client, LOCAL, gatewayPort, new KeyExchangeClient(new MediaKit("alice", "wrong")),
                    "", "", false, LOGOUT, 0, 0, null);
            fail();
        } catch (GatewayErrors.GatewayException e) {
            assertEquals(26, e.getErrorCode());
        }
        assertTrue(new KeyExchangeClient((Session) null).isComplete()); // a fresh, cleared session of its own
        int port = listen(new KeyExchangeClient(new MediaKit()), 2, freePort()); // no gateway there
        try (Socket s = connect(port)) {
            s.setSoTimeout(10000);
            // The client sees end of stream, not an error response.
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = new Socket()) { // a client from another address than 127.0.0.1 or .2
            s.bind(new InetSocketAddress("127.0.0.3", 0));
            s.connect(new InetSocketAddress(LOCAL, port));
            s.setSoTimeout(10000);
            // The listener drops this client as well, with nothing written.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    /** A channel as the stand-in negotiates it: MD5 MACs, two-key triple DES, on a zero session key. */
    static SecureChannel channel() throws Exception {
        ServerCapabilities caps = new ServerCapabilities(new DataReader(new java.io.ByteArrayInputStream(new byte[] { 4, 1, 2, 4, 6 })));
        return new SecureChannel(new byte[16], new byte[16], caps, new SecureSession(new byte[16], 0, 16));
    }

    @Test
    public void framesFillTheirBuffersExactly() throws Exception {
        // Five bytes of input must give an 11-byte frame.
        assertEquals(5 + 4 + 2, channel().encrypt("hello".getBytes()).length);

        byte[] big = new byte[1000];
        // 1000 is not a multiple of 3, so padding is covered and the output must match
        // java.util.Base64 exactly.
        assertEquals(java.util.Base64.getEncoder().encodeToString(big), new String(new Base64Encoder().encode(big, 1000)));

        try (ServerSocket server = new ServerSocket(0, 1, LOCAL);
             Socket peer = new Socket(LOCAL, server.getLocalPort()); Socket s = server.accept()) {
            // Ten bytes are sent, and readMessage must refuse the 8-byte buffer with exactly this
            // message.
            peer.getOutputStream().write(new byte[] { 0, 8, 1, 2, 3, 4, 5, 6, 7, 8 });
            new SocketConnection(s).readMessage(new byte[8], false);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Buffer is smaller then the message to read", e.getMessage());
        }
    }

    @Test
    public void ftpRelayInTheReverseRoleEncryptsWhatItReads() throws Exception {
        // Two socket pairs through one server socket, each accept following its own connect: local
        // and localEnd stand for the local side, gatewaySide and gatewayEnd for the gateway side.
        try (ServerSocket server = new ServerSocket(0, 2, LOCAL);
             Socket local = new Socket(LOCAL, server.getLocalPort()); Socket localEnd = server.accept();
             Socket gatewaySide = new Socket(LOCAL, server.getLocalPort()); Socket gatewayEnd = server.accept()) {
            new RelayThread(new SocketConnection(localEnd), new SocketConnection(gatewayEnd),
                    channel(), true, "", 0, 0, null, true, null).start();
            local.getOutputStream().write("220 ready\r\n".getBytes());
            gatewaySide.setSoTimeout(10000);
            byte[] frame = new byte[2 + 11 + 4];
            // The 11-byte line must arrive as a 17-byte frame whose second byte is 11.
            new java.io.DataInputStream(gatewaySide.getInputStream()).readFully(frame);
            assertEquals(11, frame[1]);
        }
    }

    @Test
    public void closedEntriesFreeTheirPorts() throws Exception {
        int gatewayPort = gateway.listen(0, new InetSocketAddress(LOCAL, echoServer()), false);
        KeyExchangeClient kx = new KeyExchangeClient(new MediaKit());
        // Both entries share one key exchange and one table.
        int a = listen(kx, 0, gatewayPort), b = listen(kx, 0, gatewayPort);
        table.attachKeyExchange(new KeyExchangeClient(new MediaKit())); // a second login replaces b's listener
        // Configuring b again under the newly attached key exchange must succeed, and both ports
        // must still echo.
        assertTrue(table.configureEntry(b, LOCAL, gatewayPort, 0, "", "", false, LOGOUT, 0, 0));
        echoesThrough(a);
        echoesThrough(b);
        assertTrue(table.closeEntry(a));
        // closeEntry returns false for a port with no entry.
        assertFalse(table.closeEntry(1));
        // a is freed by closeEntry alone; b only after resetAll.
        awaitFree(a);
        table.resetAll();
        awaitFree(b);
    }

    @Test
    public void removedTokenEndsTheRelaysWithTheLogoutMessage() throws Exception {
        File token = new File(Pkcs11MediaTest.tokensFolder(), "card4");
        // Added for this test only and deleted in finally so no other test sees it.
        Pkcs11MediaTest.makeToken(token, "dave", "246810");
        try {
            KeyExchangeClient kx = new KeyExchangeClient(new MediaKit(MediaKit.PKCS11_MEDIA, "246810", "", 2,
                    MediaKit.bytesToHex("dave".getBytes())));
            table = new ConnectionTable();
            table.attachKeyExchange(kx);
            int port = freePort();
            table.configureEntry(port, LOCAL, gateway.listen(0, new InetSocketAddress(LOCAL, echoServer()), false), 0, "",
                    "", false, LOGOUT, 1, 2);
            try (Socket s = connect(port)) {
                echoes(s, "one");
                assertTrue(token.delete());
                Thread.sleep(2500); // past the one-second cache of MediaGuard, counted in whole seconds
                s.getOutputStream().write("two".getBytes());
                // After the token is gone, the next write ends the relay, and the logout message
                // appears in what the client reads before the close.
                assertTrue(new String(s.getInputStream().readAllBytes()).contains(LOGOUT));
            }
            assertTrue(kx.isComplete());
            try (Socket again = connect(port)) {
                // A new connection after removal gets exactly the logout message and is closed.
                assertEquals(LOGOUT, new String(again.getInputStream().readAllBytes()));
            }
        } finally {
            token.delete();
        }
    }
}
