package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

//
// Description:
// It listens for clients on a given port and for each creates a
// handler object to handle the connection.
// provides means to stop the listener

//

public class ListenerThread extends Thread
{

    private int port, listenPort, mode;
    private InetAddress address;
    private ServerSocket serverSocket;
    private boolean stopped;
    private KeyExchangeEngine handler;
    private String proxyUserName, proxyPassword;
    private boolean acceptAny;
    private String logoutMessage;
    private int pollSeconds, tokenIndex;
    private ServerConnection accessControl;

    ListenerThread(int listenPort,
                   InetAddress address,
                   int port,
                   int mode,
                   String proxyUserName,
                   String proxyPassword,
                   boolean acceptAny,
                   String logoutMessage,
                   int pollSeconds,
                   int tokenIndex,
                   ServerConnection accessControl)
    {
        this.listenPort = listenPort;
        this.address = address;
        this.port = port;
        // bound before the thread starts, so a client told of this port can connect at once
        try
        {
            // If binding fails, the field stays null and run returns at once. The caller is not
            // told.
            this.serverSocket = new ServerSocket(listenPort);
        } catch(IOException e)
        {
            this.serverSocket = null;
        }
        this.mode = mode;
        this.proxyUserName = proxyUserName;
        this.proxyPassword = proxyPassword;
        this.acceptAny = acceptAny;
        this.logoutMessage = logoutMessage;
        this.pollSeconds = pollSeconds;
        this.tokenIndex = tokenIndex;
        this.accessControl = accessControl;
        stopped = false;
        // All fields are assigned before start(), so the new thread sees them. handler stays null
        // until setHandler is called.
        start();

        Logger.log(2, "Start new thread: server=" + address + " port=" + port + " listen port=" + listenPort);
    }

    public KeyExchangeEngine getHandler()
    {
        return handler;
    }

    public ServerConnection getAccessControl()
    {
        return accessControl;
    }

    public int getMode()
    {
        return mode;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public void setHandler(KeyExchangeEngine kx)
    {
        handler = kx;
    }

    // to stop this listener we connect to the listen socket; the loop then ends and closes it
    public void stopServer()
    {
        try
        {
            if(serverSocket != null)
            {
                // stopped is set before the wake connection, so the accepted wake socket is closed
                // instead of being handled.
                stopped = true;
                InetAddress ia = InetAddress.getByName("127.0.0.1");
                // Connecting to our own port is what unblocks accept. Any failure here is
                // swallowed.
                Socket wakeSocket = new Socket(ia,listenPort);

                wakeSocket.close(); //CLOSE THE SOCKET
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Listen for a client to open a connection, handle each session
     * in a new handler object.
     * this is the real work in the object.
     */
    public void run()
    {
        if (serverSocket == null)
        {
            return;
        }

        while (!stopped)
        {
            try
            {
                // Blocks until a client or the wake connection from stopServer arrives.
                Socket socket = serverSocket.accept();
                Logger.log(  2,  "Accepted socket, IP = " + socket.getInetAddress().getHostAddress() + "port " + socket.getPort());
                // This is checked again after accept, because stopServer's own connection lands
                // here.
                if(!stopped)
                {
                    //-------------------------------------------------------------------
                    // allow connection only from local machine unless any is accepted.
                    //-------------------------------------------------------------------
                    if( socket.getInetAddress().getHostAddress().equals("127.0.0.1") || socket.getInetAddress().getHostAddress().equals("127.0.0.2") || acceptAny)
                    {
                        // Modes 2 and 3 use ConnectionHandler. Every other mode uses
                        // GatewaySession, which also receives this listener.
                        if(mode == 2 || mode == 3)
                        {
                            new ConnectionHandler(
                                socket,
                                address,
                                port,
                                handler,
                                proxyUserName,
                                proxyPassword,
                                mode,
                                acceptAny,
                                logoutMessage);
                        }
                        else
                        {
                            new GatewaySession(
                                socket,
                                address,
                                port,
                                handler,
                                proxyUserName,
                                proxyPassword,
                                acceptAny,
                                logoutMessage,
                                pollSeconds,
                                tokenIndex,
                                this);
                        }
                    }
                    else
                    {
                        // A non-local client is dropped without any reply.
                        socket.close();
                    }
                }
                else
                {
                    //-------------------------------------------------------------------
                    // close the socket if we stopping
                    //-------------------------------------------------------------------
                    Logger.log(3, "close socket");
                    socket.close();
                }
            } catch(GatewayException ex)
            {
                // ignore and keep listening
            } catch(Exception ex)
            {
                // Any other failure is printed and the loop keeps accepting.
                ex.printStackTrace();
            }

            //--------------------------------------
            // restart the listener when access
            // control asks for it.
            //--------------------------------------
            if(mode == 5 && accessControl.isConnected())
            {
                // In mode 5, access control must be non-null. When it reports connected, this
                // listener stops after the current accept and the flag is cleared.
                stopServer();
                accessControl.setConnected(false);
            }
        }

        try
        {
            Logger.log(3, "closing server socket");
            // After this the listen port refuses connections.
            serverSocket.close();
        } catch (Exception e)
        {
            // ok if error in close
            Logger.log(3, "Server Socket closed");
        }
    }
}
