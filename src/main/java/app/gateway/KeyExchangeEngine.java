/*
 * Base for a key exchange over a SocketConnection, holding the negotiated state in a Session and a
 * server certificate for subclasses to set. Subclasses implement runExchange, and the receiveKx1,
 * sendKx2 and receiveKx3 helpers each move one message, leaving parsing and building to a
 * KeyExchange generator that reads and updates kxState. I/O failures become GatewayException code
 * 8 on receive and 7 on send. wipe and isComplete let other code clear the session and later
 * observe that it was cleared.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class KeyExchangeEngine
{
	/////////////////////// members ////////////////////////

	protected Session kxState;
	protected CpkCertificate serverCert;

	/////////////////////// constructors ////////////////////////

	public KeyExchangeEngine(byte state) throws GatewayException {
		this.kxState = new Session(state);
	}

	public KeyExchangeEngine(MediaKit key) throws GatewayException {
		this.kxState = new Session(key);
	}

	public KeyExchangeEngine(MediaKit key, byte state) throws GatewayException {
		this.kxState = new Session(key, state);
	}

	/**
	 * A supplied session must report KX type 0 or it is rejected with code 1; null gets a fresh
	 * Session.
	 */
	public KeyExchangeEngine(Session session) throws GatewayException {
		if (session != null) {
			int kxType = session.getKxType();

			if (kxType != 0)
				throw new GatewayException("CKeyExchange: This kind of KX is not supported " + kxType, 1);

			this.kxState = session;
		}
		else {
			this.kxState = new Session();
		}
	}

	/////////////////////// implementation ////////////////////////

	public void wipe() {
		// Java zero-fills the new array, so the session key is overwritten with 128 zero bytes
		// before the session is cleared; any exception is swallowed, so wipe does not throw.
		byte chunk[] = new byte[128];

		try {
			kxState.setSessionKey(chunk, 0, 128);
			kxState.clearSession();
		}
		catch (Exception e) {}
	}

	/////////////////////// getters ////////////////////////

	public CpkCertificate getServerCert() {
		return this.serverCert;
	}

	public Session getKxState() {
		return this.kxState;
	}

	public synchronized boolean isComplete() {
		// True once the session reports itself cleared; PumpThread checks this before each read
		// and stops when it holds.
		return kxState.isCleared();
	}

	/////////////////////// other facade methods ////////////////////////

	abstract public SecureChannel runExchange(SocketConnection connection) throws GatewayException;

	public void receiveKx1(SocketConnection connection, KeyExchange generator) throws GatewayException {
		byte[] buffer = new byte[3000];
		int length = 0;

		try {
			length = connection.readMessage(buffer, true);
			generator.analyzeKx1Message(this.kxState, buffer, length);
		}
		catch (IOException e) {
			throw new GatewayException("RecvKx1Message: Recv failed " + e.toString(), 8);
		}
	}

	public void receiveKx3(SocketConnection connection, KeyExchange generator) throws GatewayException {
		byte[] buffer = new byte[3000];
		int length = 0;

		try {
			length = connection.readMessage(buffer, false);
			generator.analyzeKx3Message(kxState, buffer, length);

			// The KX kind is reset to 0 only after analyzeKx3Message returns without throwing.
			this.kxState.setKxKind(0);
		}
		catch (IOException e) {
			throw new GatewayException("RecvKx3Message: Recv failed " + e.toString(), 8);
		}
	}

	public void sendKx2(SocketConnection connection, KeyExchange generator) throws GatewayException {
		try {
			ByteArrayOutputStream response = generator.buildKx2Response(this.kxState);

			connection.write(response.toByteArray(), response.size());
		}
		catch (IOException e) {
			throw new GatewayException("SendKx2Message: Sending failed " + e.toString(), 7);
		}
	}
}
