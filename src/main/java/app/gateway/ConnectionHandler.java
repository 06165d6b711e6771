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
    private SecureChannel         kxKey;
    private InetAddress       remoteAddress;
    private int               proxyPort;
    private KeyExchangeEngine      kxEngine;
    private int               authMode;

    public ConnectionHandler(Socket socket, InetAddress serverIP, int serverPort,
                             KeyExchangeEngine ke, String proxyIP, String proxyPort, int authPort,
                             boolean mode,  String terminateMessage)
        throws GatewayException, IOException
    {
        super();

        try{

            connect(socket,serverIP,serverPort,ke,proxyIP,proxyPort);

            clientSocket = socket;
            remoteAddress = serverIP;
            this.proxyPort = serverPort;
            kxEngine = ke;
            authMode = authPort;

            // Peeks at one byte without consuming it, so the request reaches the relay intact. A
            // leading 'P' marks a POST request.
            boolean post = false;
            byte[] peek = new byte[1];
            if (controlStream.peek(peek,1) == 1) {
                String method = new String(peek);
                if (method.equals("P")) {
                    // Auth mode 3 forces every request, POST included, through the two-pump GET
                    // path.
                    if (authPort == 3) {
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
                kxKey = kxEngine.runExchange(dataStream);
                Logger.log(3, "AFTER KX");
                Logger.log(3, "POST - CPROXSOCK");

                // POST transfers run with no read timeout, so a slow upload is never cut off.
                socket.setSoTimeout(0);
                dataSocket.setSoTimeout(0);

                postWriter = new ProxyRelay(controlStream, dataStream, kxKey, true);
            } else {
                socket.setSoLinger(false, 0);
                dataSocket.setSoLinger(false, 0);

                socket.setTcpNoDelay(true);
                dataSocket.setTcpNoDelay(true);

                Logger.log(3, "BEFORE KX");
                kxKey = kxEngine.runExchange(dataStream);
                Logger.log(3, "AFTER KX");

                // The 5-minute (300000 ms) timeout is set only after the key exchange, so the
                // exchange itself runs under the sockets' earlier settings.
                socket.setSoTimeout(300000);
                dataSocket.setSoTimeout(300000);

                Logger.log(3, "GET - CPROXSOCK");

                // One pump per direction. Only the client-to-server pump carries the terminate
                // message for logout.
                downstreamPump = new PumpThread(controlStream, dataStream,
                                                kxKey, true,
                                                terminateMessage,0,0,kxEngine,authMode);
                downstreamPump.setPriority(Thread.MIN_PRIORITY);
                downstreamPump.start();

                upstreamPump = new PumpThread(dataStream, controlStream,
                                              kxKey, false,
                                              "",0,0,kxEngine,authMode);
                upstreamPump.setPriority(Thread.MIN_PRIORITY);
                upstreamPump.start();
            }
        } catch(GatewayException e) {
            try {
                if (controlStream != null) controlStream.close();
                if (dataStream != null) dataStream.close();
                if (e.getErrorCode() != 8) {
                    Logger.log(2, (new Integer(e.getErrorCode())).toString());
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
