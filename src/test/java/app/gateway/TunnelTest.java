package app.gateway;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import gatewaystandin.GatewayStandIn;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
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
    static final String LOGOUT = "HTTP/1.0 200 OK\r\n\r\nlogged out";
    static final byte[] BODY = new byte[300 * 1024];
    static {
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
            return s.getLocalPort();
        }
    }

    MediaKit rsaMedia() throws Exception {
        String path = new File(tmp.getRoot(), "rsa.key").getPath();
        MediaKitTest.create(MediaKit.SOFTWARE_MEDIA, path, MediaKit.KEY_TYPE_RSA, "0");
        return MediaKitTest.open(path, "secret");
    }

    /** Starts a listener as the applet does: a KeyExchangeClient attached to the table, then the entry. */
    int listen(KeyExchange2 kx, int mode, int gatewayPort) throws Exception {
        if (table == null) table = new ConnectionTable();
        table.attachKeyExchange(kx);
        int port = freePort();
        assertTrue(table.configureEntry(port, LOCAL, gatewayPort, mode, "", "", false, LOGOUT, 0, 0));
        return port;
    }

    static Socket connect(int port) throws Exception {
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
            s.getOutputStream().write(request.getBytes("ISO-8859-1"));
            return s.getInputStream().readAllBytes();
        }
    }

    static byte[] body(byte[] response) {
        String text = new String(response, java.nio.charset.StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        assertTrue(text, start > 0);
        return Arrays.copyOfRange(response, start + 4, response.length);
    }

    int webPort() {
        return web.getAddress().getPort();
    }

    @Test
    public void httpGetRunsTheFullExchangeThenResumes() throws Exception {
        KeyExchangeClient kx = new KeyExchangeClient(rsaMedia());
        int port = listen(kx, 2, gateway.listen(0, new InetSocketAddress(LOCAL, webPort()), false));
        assertEquals(1, kx.getKxState().getSessionId());
        assertArrayEquals(BODY, body(exchange(port, "GET / HTTP/1.0\r\n\r\n")));
        assertEquals(0, kx.getKxState().getSessionId());
        assertArrayEquals(BODY, body(exchange(port, "GET / HTTP/1.0\r\n\r\n")));
    }
}
