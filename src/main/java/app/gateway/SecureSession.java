package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SecureSession
{
	/////////////////////// members ////////////////////////

	private ByteArrayOutputStream sessionKey;

	private ByteArrayOutputStream encryptedKey;

	/////////////////////// constants ////////////////////////

	public final static int KEY_SIZE = 16;

	protected final static byte[] pepperA = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'A' };

	protected final static byte[] pepperB = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'B' };

	protected final static byte[] pepperC = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'C' };

	protected final static byte[] pepperD = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'D' };

	protected final static byte[] pepperE = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'E' };

	/////////////////////// constructors ////////////////////////

	public SecureSession() {
		sessionKey = new ByteArrayOutputStream(KEY_SIZE);
		encryptedKey = new ByteArrayOutputStream(KEY_SIZE);
	}

	public SecureSession(ByteArrayOutputStream inKey) throws GatewayException {
		Digest md5 = new Md5Digest();

		byte[] newKey = inKey.toByteArray();
		if (inKey.size() == KEY_SIZE) {
			try {
				sessionKey = new ByteArrayOutputStream(newKey.length);
				sessionKey.write(newKey);
				encryptedKey = new ByteArrayOutputStream(newKey.length);
				md5.update(newKey, 0, newKey.length);
				encryptedKey.write(md5.digest());
			}
			catch (IOException e) {
				throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
			}
		}
		else {
			throw new GatewayException("Session Key is not in the Correct Size", 16);
		}
	}

	public SecureSession(byte input[], int offset, int len) throws GatewayException {
		Digest md5 = new Md5Digest();
		md5.update(input, offset, len);

		byte[] newKey = md5.digest();
		if (newKey.length == KEY_SIZE) {
			try {
				sessionKey = new ByteArrayOutputStream(newKey.length);
				sessionKey.write(newKey);
				encryptedKey = new ByteArrayOutputStream(newKey.length);
				md5.update(newKey, 0, newKey.length);
				encryptedKey.write(md5.digest());
			}
			catch (IOException e) {
				throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
			}
		}
		else {
			throw new GatewayException("Session Key is not in the Correct Size", 16);
		}
	}

	/////////////////////// implementation ////////////////////////

	public SecureChannel openChannel(byte[] oc, ServerCapabilities capsSource) throws GatewayException {
		byte key[] = new byte[oc.length + KEY_SIZE];
		Digest digest = new Md5Digest();

		System.arraycopy(oc, 0, key, 0, oc.length);
		System.arraycopy(sessionKey.toByteArray(), 0, key, oc.length, KEY_SIZE);
		digest.update(key, 0, key.length);

		return openChannelFromKey(digest.digest(), oc, capsSource);
	}

	protected static SecureChannel openChannelFromKey(byte[] rawKey, byte[] oc, ServerCapabilities capsSource)
			throws GatewayException {
		try {
			ByteArrayOutputStream newKey = new ByteArrayOutputStream();
			newKey.write(rawKey);
			return new SecureSession(newKey).buildChannel(capsSource);
		}
		catch (IOException e) {
			throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
		}
	}

	public SecureChannel openChannelWithPadding(byte[] oc, byte[] oc2, byte[] oc0, ServerCapabilities capsSource) throws GatewayException {
		byte key[] = new byte[oc0.length + oc2.length + KEY_SIZE + pepperE.length];
		Digest digest = new Md5Digest();
		byte[] rawKey = new byte[KEY_SIZE];
		byte[] emptyKey = new byte[KEY_SIZE];

		System.arraycopy(oc0, 0, key, 0, oc0.length);
		System.arraycopy(oc2, 0, key, oc0.length, oc2.length);
		System.arraycopy(sessionKey.toByteArray(), 0, key, oc0.length + oc2.length, KEY_SIZE);

		System.arraycopy(pepperE, 0, key, oc0.length + oc2.length + KEY_SIZE, pepperE.length);
		digest.update(key, 0, oc0.length + oc2.length + KEY_SIZE + pepperE.length);

		rawKey = digest.digest();

		return openChannelFromKey(rawKey, oc, capsSource);
	}

	/////////////////////// getters ////////////////////////////

	public ByteArrayOutputStream getKeyCopy() throws GatewayException {
		try {
			ByteArrayOutputStream mySession = new ByteArrayOutputStream(sessionKey.size());

			mySession.write(sessionKey.toByteArray());
			return mySession;
		}
		catch (IOException e) {
			throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
		}
	}

	public byte[] getKeyBytes() {
		return sessionKey.toByteArray();
	}

	public void copyKeyInto(byte dest[]) {
		System.arraycopy(sessionKey.toByteArray(), 0, dest, 0, KEY_SIZE);
	}

	public ByteArrayOutputStream getKeyStream() throws GatewayException {
		try {
			ByteArrayOutputStream mySession = new ByteArrayOutputStream(sessionKey.size());

			mySession.write(sessionKey.toByteArray());
			return mySession;
		}
		catch (IOException e) {
			throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
		}
	}

	/////////////////////// facade method ////////////////////////

	protected SecureChannel buildChannel(ServerCapabilities capsSource) {
		byte csData[] = new byte[KEY_SIZE + pepperB.length];
		byte scData[] = new byte[KEY_SIZE + pepperA.length];
		byte csKey[] = new byte[KEY_SIZE];
		byte scKey[] = new byte[KEY_SIZE];
		Digest digest = new Md5Digest();

		int flags = capsSource.getSymmetricFlag();
		int len = capsSource.getKeyBits();

		System.arraycopy(sessionKey.toByteArray(), 0, csData, 0, KEY_SIZE);
		if (flags == 2) {
			System.arraycopy(pepperB, 0, csData, KEY_SIZE, pepperB.length);
		}
		else if (flags == 4) {
			System.arraycopy(pepperD, 0, csData, KEY_SIZE, pepperD.length);
		}
		digest.update(csData, 0, csData.length);
		csKey = digest.digest();
		// keep only the first len bits of the key
		ByteUtils.clearBytes(csKey, len / 8, csKey.length - (len / 8));

		System.arraycopy(sessionKey.toByteArray(), 0, scData, 0, KEY_SIZE);
		if (flags == 2) {
			System.arraycopy(pepperA, 0, scData, KEY_SIZE, pepperA.length);
		}
		else if (flags == 4) {
			System.arraycopy(pepperC, 0, scData, KEY_SIZE, pepperC.length);
		}
		digest.update(scData, 0, scData.length);
		scKey = digest.digest();
		ByteUtils.clearBytes(scKey, len / 8, scKey.length - (len / 8));

		return new SecureChannel(csKey, scKey, capsSource, this);
	}

	/////////////////////// setters /////////////////////////

	public void setKey(ByteArrayOutputStream inKey) throws GatewayException {
		try {
			sessionKey = new ByteArrayOutputStream(inKey.size());
			sessionKey.write(inKey.toByteArray());
		}
		catch (IOException e) {
			throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
		}
	}

}
