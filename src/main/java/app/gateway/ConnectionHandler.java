/*
 * Bridges one accepted client socket to a server connection that SocketSetup.connect opens, which
 * fills controlStream on the client side along with dataStream and dataSocket. The first client
 * byte picks the path: a leading "P" starts a single ProxyRelay, and anything else, or mode 3,
 * starts two PumpThreads, one per direction. Both paths first run the key exchange on dataStream
 * and give the resulting SecureChannel to the relay objects. All the work happens in the
 * constructor, which closes the streams and logs on failure instead of rethrowing.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Handles a single client connection.
 * It sets up the streams, runs the key exchange and starts either a
 * ProxyRelay (POST request) or a pair of PumpThreads.
 */

public class ConnectionHandler extends SocketSetup
{
    private ProxyRelay        postWriter;
    private Socket            clientSocket;
    private PumpThread        downstreamPump;
    private PumpThread        upstreamPump;
    private SecureChannel         channel;
    private InetAddress       remoteAddress;
    private int               serverPort;
    private KeyExchangeEngine      kxEngine;
    private int               mode;

    public ConnectionHandler(Socket socket, InetAddress serverIP, int serverPort,
                             KeyExchangeEngine keyExchange, String proxyUserName, String proxyPassword, int mode,
                             boolean acceptAny,  String logoutMessage)
        throws GatewayException, IOException
    {
        super();

        try{

            // This must run first, because it creates controlStream, dataStream and dataSocket,
            // which every later step reads.
            connect(socket,serverIP,serverPort,keyExchange,proxyUserName,proxyPassword);

            clientSocket = socket;
            remoteAddress = serverIP;
            this.serverPort = serverPort;
            kxEngine = keyExchange;
            this.mode = mode;

            boolean post = false;
            byte[] peek = new byte[1];
            // Only the first byte is looked at. If peek does not return exactly 1, post stays
            // false and the GET path runs.
            if (controlStream.peek(peek,1) == 1) {
                String method = new String(peek);
                if (method.equals("P")) {
                    // Mode 3 forces every request, POST included, through the two-pump GET
                    // path.
                    if (mode == 3) {
                        Logger.log(3, "Netscape As Explorer. No POST");
                        post = false;
                    } else {
                        post = true;
                    }
                } else {
                    Logger.log(3, "This Is GET");
                }
            }

            if (post) {
                Logger.log(3, "BEFORE KX");
                // The exchange finishes before any relay object exists, so the relay only handles
                // traffic once the SecureChannel is ready.
                channel = kxEngine.runExchange(dataStream);
                Logger.log(3, "AFTER KX");
                Logger.log(3, "POST - CPROXSOCK");

                // A timeout of 0 turns off read timeouts on both sockets, so a long POST transfer
                // is never cut off while waiting.
                socket.setSoTimeout(0);
                dataSocket.setSoTimeout(0);

                postWriter = new ProxyRelay(controlStream, dataStream, channel, true);
            } else {
                // With linger off, close returns at once. No-delay sends small writes right away
                // instead of batching them.
                socket.setSoLinger(false, 0);
                dataSocket.setSoLinger(false, 0);

                socket.setTcpNoDelay(true);
                dataSocket.setTcpNoDelay(true);

                Logger.log(3, "BEFORE KX");
                channel = kxEngine.runExchange(dataStream);
                Logger.log(3, "AFTER KX");

                // These are set only after the exchange, so the 300000 ms (five-minute) limit
                // applies to relay reads and not to the handshake.
                socket.setSoTimeout(300000);
                dataSocket.setSoTimeout(300000);

                Logger.log(3, "GET - CPROXSOCK");

                // One pump per direction. Only the client-to-server pump carries the logout
                // message.
                downstreamPump = new PumpThread(controlStream, dataStream,
                                                channel, true,
                                                logoutMessage,0,0,kxEngine,mode);
                downstreamPump.setPriority(Thread.MIN_PRIORITY);
                // The constructor returns while both started pumps keep relaying on their own
                // threads.
                downstreamPump.start();

                upstreamPump = new PumpThread(dataStream, controlStream,
                                              channel, false,
                                              "",0,0,kxEngine,mode);
                upstreamPump.setPriority(Thread.MIN_PRIORITY);
                upstreamPump.start();
            }
        } catch(GatewayException e) {
            // Until a relay starts, the constructor owns the streams, so it closes them here.
            // Error code 8 passes silently, and any other code is logged.
            try {
                if (controlStream != null) controlStream.close();
                if (dataStream != null) dataStream.close();
                if (e.getErrorCode() != 8) {
                    Logger.log(2, Integer.toString(e.getErrorCode()));
                }
            } catch(IOException e1) {
                Logger.log(3, "IOException in cConnHandlerN");
            }

        } catch(IOException e) {
            Logger.log(3, "IOException in cConnHandlerN 2");
            try {
                if (controlStream != null) controlStream.close();
                if (dataStream != null) dataStream.close();
            } catch(IOException e1) {
                Logger.log(3, "IOException in cConnHandlerN");
            }
        }
        Logger.log(3,"out of thread CConnHandlerN");

    }
}
