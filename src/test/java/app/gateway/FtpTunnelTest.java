/*
 * An Apache FtpServer runs on the host. GatewayStandIn runs in a separate network namespace on its
 * own address and forwards GATEWAY_PORT to that server. A Commons Net FTPClient reaches it through
 * a ConnectionTable listener on loopback. removeNamespace runs before setUp builds the namespace,
 * so links left by an interrupted run don't make the add commands fail, and again in tearDown. The
 * single test fetches the same file in passive and then active mode, then a file whose name
 * contains PORT, and compares bytes each time.
 */
package app.gateway;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FTP through the tunnel. The client listens for a passive data tunnel on the very port of the
 * gateway's 227 reply, so the stand-in gateway runs as a host of its own: a process in a network
 * namespace made here (needs root and iproute2), reached over a veth pair.
 */
public class FtpTunnelTest {
    /**
     * Both addresses sit in one /30, so the two veth ends reach each other with no routing set up.
     */
    static final String NS = "gwftptest", HOST_IP = "10.231.7.1", GATEWAY_IP = "10.231.7.2";
    static final int GATEWAY_PORT = 2121;
    /**
     * Filled in setUp from a fixed seed, so the 100 KiB file is the same on every run.
     */
    static final byte[] DATA = new byte[100 * 1024];
    static TemporaryFolder tmp = new TemporaryFolder();
    static FtpServer ftp;
    static Process gateway;

    /**
     * Output is merged and thrown away, and only the exit code is returned, so removeNamespace can
     * ignore failures when there is nothing to delete.
     */
    static int run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    static void removeNamespace() throws Exception {
        run("ip", "link", "del", "vftp0");
        run("ip", "netns", "del", NS);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Assume skips the class instead of failing it when not running as root.
        Assume.assumeTrue("network namespaces need root", "root".equals(System.getProperty("user.name")));
        removeNamespace();
        // Each command is split on single spaces, so no argument may contain a space; each must
        // exit 0, and the command itself is the failure message.
        for (String c : new String[] { "ip netns add " + NS, "ip link add vftp0 type veth peer name vftp1",
                "ip link set vftp1 netns " + NS, "ip addr add " + HOST_IP + "/30 dev vftp0", "ip link set vftp0 up",
                "ip netns exec " + NS + " ip addr add " + GATEWAY_IP + "/30 dev vftp1",
                "ip netns exec " + NS + " ip link set vftp1 up", "ip netns exec " + NS + " ip link set lo up" }) {
            assertEquals(c, 0, run(c.split(" ")));
        }
        tmp.create();
        File home = tmp.newFolder("ftp");
        new Random(2).nextBytes(DATA);
        Files.write(new File(home, "data.bin").toPath(), DATA);
        Files.write(new File(home, "REPORT.TXT").toPath(), "report".getBytes());
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The port is free only when probed; the FTP server binds it a little later.
        int ftpPort = TunnelTest.freePort();
        listener.setPort(ftpPort);
        server.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftppass");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Arrays.asList(new WritePermission()));
        server.getUserManager().save(user);
        ftp = server.createServer();
        ftp.start();

        // Under Maven Surefire the test class path is in surefire.test.class.path; otherwise
        // java.class.path is used. Either way the child JVM can load GatewayStandIn.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // ip netns exec runs the JVM inside the namespace so it can bind GATEWAY_IP. The mapping
        // argument joins GATEWAY_PORT to the host's FTP port with a /ftp suffix.
        gateway = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java", "-cp",
                classpath, "gatewaystandin.GatewayStandIn", "--bind", GATEWAY_IP,
                GATEWAY_PORT + "=" + HOST_IP + ":" + ftpPort + "/ftp").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
        String line = output.readLine();
        // Blocks until the child announces it is listening, so the client never connects before
        // the gateway is up.
        assertTrue(line, line != null && line.startsWith("gateway stand-in listening"));
        // Keeps reading the child's remaining output so it cannot block on a full pipe; as a
        // daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                output.transferTo(java.io.Writer.nullWriter());
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The null checks cover a setUp that stopped early, such as a skip on the root assumption.
        if (gateway != null) gateway.destroy();
        if (ftp != null) ftp.stop();
        removeNamespace();
    }

    @Test
    public void passiveAndActiveTransfersGoThroughDataTunnels() throws Exception {
        HttpProxyConnector.setAuthMode(2);
        ConnectionTable table = new ConnectionTable();
        table.attachKeyExchange(new KeyExchangeClient(new MediaKit()));
        int port = TunnelTest.freePort();
        // The entry listens on a loopback port and points at the gateway's namespace address and
        // port.
        table.configureEntry(port, InetAddress.getByName(GATEWAY_IP), GATEWAY_PORT, 4, "", "", false, "", 0, 0);
        FTPClient client = new FTPClient();
        client.setDefaultTimeout(30000);
        try {
            // Retries up to 52 times, 100 ms apart, until the listener accepts; the last
            // ConnectException is rethrown.
            for (int i = 0; !client.isConnected(); i++) {
                try {
                    client.connect("127.0.0.1", port);
                } catch (java.net.ConnectException e) {
                    if (i > 50) throw e;
                    Thread.sleep(100);
                }
            }
            assertTrue(client.login("ftpuser", "ftppass"));
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
            ByteArrayOutputStream passive = new ByteArrayOutputStream();
            assertTrue(client.retrieveFile("data.bin", passive));
            assertArrayEquals(DATA, passive.toByteArray());
            // In active mode the server connects back to the address the client sent, so that data
            // connection also has to pass through the tunnel.
            client.enterLocalActiveMode();
            ByteArrayOutputStream active = new ByteArrayOutputStream();
            assertTrue(client.retrieveFile("data.bin", active));
            assertArrayEquals(DATA, active.toByteArray());
            client.enterLocalPassiveMode();
            ByteArrayOutputStream report = new ByteArrayOutputStream();
            assertTrue(client.retrieveFile("REPORT.TXT", report)); // a name holding PORT
            assertEquals("report", report.toString());
            client.logout();
        } finally {
            // Runs even after a failed assertion, so the table's listener is always closed.
            client.disconnect();
            table.resetAll();
        }
    }
}
