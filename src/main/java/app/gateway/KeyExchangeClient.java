/*
 * Runs the client side of a key exchange over a SocketConnection and returns the resulting
 * SecureChannel. runExchange drives the steps in a fixed order and passes one KeyExchange object
 * through all of them. kxState from the superclass decides whether the last step is a Kx3 message
 * or a connect-ok message.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KeyExchangeClient extends KeyExchangeEngine 
{

    // constructors
    public KeyExchangeClient(byte crypto) throws GatewayException
    {
        super(crypto);
    }

    public KeyExchangeClient(
        MediaKit mediakit) throws GatewayException
    {
        super(mediakit);
    }

    public KeyExchangeClient(
        MediaKit mediakit,
        byte msgIntegrityLevel) throws GatewayException
    {
        super(mediakit, msgIntegrityLevel);
    }

    public KeyExchangeClient(
        Session session) throws GatewayException
    {
        super(session);
    }

    // run the key exchange protocol, and return a secure channel
    // which has been initialized using the negotiated key.
    public SecureChannel runExchange(SocketConnection connection) throws GatewayException
    {
        KeyExchange kx;

        Logger.log(3, "before sending Kx0");
        kx = sendKx0(connection);

        Logger.log(3, "before receiving Kx1");
        receiveKx1(connection, kx);

        Logger.log(3, "before sending Kx2");
        sendKx2(connection, kx);

        // Kind 1 ends with the server's Kx3 message, after which the media kit is logged out; any
        // other kind ends with connect-ok.
        if (kxState.getKxKind() == 1) {
            Logger.log(3, "in FULL_KX: before receiving Kx3");
            receiveKx3(connection, kx);
            kxState.getMediaKit().logout();
            Logger.log(3, "in FULL_KX: after receiving Kx3");
        }
        else {
            Logger.log(3, "not FULL_KX");
            receiveConnectOk(connection, kx);
        }

        // Stores the peer certificate in the engine's serverCert field before handing back the
        // cipher state the exchange produced.
        serverCert = kx.getPeerCert();
        return kx.getCipherState();
    }

    // receive the connect-ok message
    // @throws GatewayException if the receive failed or Kx failed for crypto and protocol reasons
    protected void receiveConnectOk(SocketConnection connection,KeyExchange kx) throws GatewayException
    {

        try {

            byte[] buffer = new byte[3000];

            // false means the length field does not count itself, so len is the value plus two;
            // SocketConnection caps the value at 2000, so the message fits in 3000 bytes.
            int len = connection.readMessage(buffer, false);

            kx.handleConnectOk(kxState, buffer, len);

        } catch (IOException ex) {
            throw new GatewayException(
                "RecvKx1Message: Recv failed " + ex.toString(), 8);
        }
    }

    // This is first phase of key exchange.
    protected KeyExchange sendKx0(SocketConnection connection) throws GatewayException
    {
        try {

            KeyExchange kx = new KeyExchange(kxState.getMediaKit());
            ByteArrayOutputStream kx0 = kx.buildKx0Message( kxState);

            //------------------------------------
            // write the message
            //------------------------------------
            connection.write(kx0.toByteArray(),kx0.size());
            // Returned so that every later step works on the same KeyExchange object.
            return kx;

        } catch (java.io.IOException ex) {
            throw new GatewayException(
                "SendKx0Message: Sending failed " + ex.toString(), 7);
        }
    }
}
