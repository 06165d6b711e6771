/*
 * Opens the two sides of a relayed connection. It wraps the accepted client socket as
 * controlStream and opens dataStream to the server, either directly or through an HTTP proxy set
 * by HttpProxyConnector's static settings. connect must run before these fields are read, since it
 * is what sets them.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

abstract class SocketSetup
{
    protected SocketConnection controlStream;
    protected SocketConnection dataStream;
    protected Socket           dataSocket;
    protected HttpProxyConnector proxyHandshake;

    public void connect(Socket socket,
                        InetAddress address,
                        int port,
                        KeyExchangeEngine keyExchange,
                        String username,String password)
        throws GatewayException, IOException
    {
        try {
            controlStream = new SocketConnection(socket);

            // Mode 1 goes through the proxy and sends credentials only when username or password
            // is non-empty. Mode 2 connects directly. Any other mode leaves dataSocket and
            // dataStream unset. username and password must not be null.
            if (HttpProxyConnector.getAuthMode() == 1) {
                dataSocket = new java.net.Socket(HttpProxyConnector.getProxyAddress(),HttpProxyConnector.getProxyPort());
                dataStream = new SocketConnection(dataSocket);

                if( username.equals("") && password.equals("") )
                    proxyHandshake = new HttpProxyConnector(dataStream,address,port);
                else
                    proxyHandshake = new HttpProxyConnector(dataStream,address,port,username,password);

                proxyHandshake.connect();
            } else if (HttpProxyConnector.getAuthMode() == 2) {
                dataSocket = new java.net.Socket(address,port);
                dataStream = new SocketConnection(dataSocket);
            }
        } catch(GatewayException e) {
            throw e;
        } catch(IOException e) {
            throw e;
        }
    }

}
