/*
 * Holds a 16-byte session key and derives SecureChannel keys from it with MD5. openChannel hashes
 * a label with the key, and openChannelWithPadding hashes both nonces, the key and NONCE_LABEL.
 * Either hash becomes the key of a new SecureSession, whose buildChannel hashes it again with a
 * per-direction label to get separate CS and SC keys, each cut to the server's key length. Every
 * getter hands out a copy of the key.
 */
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

	/**
	 * Digest of the key, set only by the constructors that take key material; the default
	 * constructor leaves it empty and setKey does not update it.
	 */
	private ByteArrayOutputStream keyDigest;

	/////////////////////// constants ////////////////////////

	public final static int KEY_SIZE = 16;

	/**
	 * Sixteen-byte labels hashed after the key in buildChannel, one for each direction and cipher
	 * flag.
	 */
	protected final static byte[] SC_LABEL_DES = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'A' };

	protected final static byte[] CS_LABEL_DES = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'B' };

	protected final static byte[] SC_LABEL_RC4 = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'C' };

	protected final static byte[] CS_LABEL_RC4 = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'D' };

	/**
	 * Appended last when deriving a key from the two nonces.
	 */
	protected final static byte[] NONCE_LABEL = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'L', 'T', 'E' };

	/////////////////////// constructors ////////////////////////

	public SecureSession() {
		// Starts with an empty key, so setKey must supply at least KEY_SIZE bytes before any
		// channel or copyKeyInto call.
		sessionKey = new ByteArrayOutputStream(KEY_SIZE);
		keyDigest = new ByteArrayOutputStream(KEY_SIZE);
	}

	public SecureSession(ByteArrayOutputStream inKey) throws GatewayException {
		Digest md5 = new Md5Digest();

		byte[] newKey = inKey.toByteArray();
		// Only keys of exactly 16 bytes are accepted; any other size is code 16.
		if (inKey.size() == KEY_SIZE) {
			try {
				sessionKey = new ByteArrayOutputStream(newKey.length);
				sessionKey.write(newKey);
				keyDigest = new ByteArrayOutputStream(newKey.length);
				md5.update(newKey, 0, newKey.length);
				keyDigest.write(md5.digest());
			}
			catch (IOException e) {
				throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
			}
		}
		else {
			throw new GatewayException("Session Key is not in the Correct Size", 16);
		}
	}

	/**
	 * The key is the digest of input[offset, offset+len), not the bytes themselves; keyDigest is
	 * then read from the same Digest after newKey is fed in.
	 */
	public SecureSession(byte input[], int offset, int len) throws GatewayException {
		Digest md5 = new Md5Digest();
		md5.update(input, offset, len);

		byte[] newKey = md5.digest();
		if (newKey.length == KEY_SIZE) {
			try {
				sessionKey = new ByteArrayOutputStream(newKey.length);
				sessionKey.write(newKey);
				keyDigest = new ByteArrayOutputStream(newKey.length);
				md5.update(newKey, 0, newKey.length);
				keyDigest.write(md5.digest());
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

	public SecureChannel openChannel(byte[] label, ServerCapabilities capsSource) throws GatewayException {
		// The layout is the label followed by KEY_SIZE key bytes, so a 16-byte label gives a
		// 32-byte hash input.
		byte key[] = new byte[label.length + KEY_SIZE];
		Digest digest = new Md5Digest();

		System.arraycopy(label, 0, key, 0, label.length);
		System.arraycopy(sessionKey.toByteArray(), 0, key, label.length, KEY_SIZE);
		digest.update(key, 0, key.length);

		// The hash seeds a new SecureSession, and that session's buildChannel derives the two
		// direction keys.
		return openChannelFromKey(digest.digest(), label, capsSource);
	}

	/**
	 * rawKey must be exactly KEY_SIZE bytes or the SecureSession constructor throws code 16.
	 */
	protected static SecureChannel openChannelFromKey(byte[] rawKey, byte[] label, ServerCapabilities capsSource)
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

	public SecureChannel openChannelWithPadding(byte[] label, byte[] localNonce, byte[] peerNonce, ServerCapabilities capsSource) throws GatewayException {
		// The hash input is peerNonce, localNonce, the key, then NONCE_LABEL; for example, two
		// 8-byte nonces give 8+8+16+16 = 48 bytes. Unlike openChannel, the label does not enter
		// the hash.
		byte key[] = new byte[peerNonce.length + localNonce.length + KEY_SIZE + NONCE_LABEL.length];
		Digest digest = new Md5Digest();
		byte[] rawKey;

		System.arraycopy(peerNonce, 0, key, 0, peerNonce.length);
		System.arraycopy(localNonce, 0, key, peerNonce.length, localNonce.length);
		System.arraycopy(sessionKey.toByteArray(), 0, key, peerNonce.length + localNonce.length, KEY_SIZE);

		System.arraycopy(NONCE_LABEL, 0, key, peerNonce.length + localNonce.length + KEY_SIZE, NONCE_LABEL.length);
		digest.update(key, 0, peerNonce.length + localNonce.length + KEY_SIZE + NONCE_LABEL.length);

		rawKey = digest.digest();

		return openChannelFromKey(rawKey, label, capsSource);
	}

	/////////////////////// getters ////////////////////////////

	public ByteArrayOutputStream getKeyCopy() throws GatewayException {
		// Returns a new stream holding a copy of the key, so writes to it do not change this
		// session; getKeyStream does the same.
		try {
			ByteArrayOutputStream copy = new ByteArrayOutputStream(sessionKey.size());

			copy.write(sessionKey.toByteArray());
			return copy;
		}
		catch (IOException e) {
			throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
		}
	}

	public byte[] getKeyBytes() {
		return sessionKey.toByteArray();
	}

	/**
	 * dest must hold at least KEY_SIZE bytes.
	 */
	public void copyKeyInto(byte dest[]) {
		System.arraycopy(sessionKey.toByteArray(), 0, dest, 0, KEY_SIZE);
	}

	public ByteArrayOutputStream getKeyStream() throws GatewayException {
		try {
			ByteArrayOutputStream copy = new ByteArrayOutputStream(sessionKey.size());

			copy.write(sessionKey.toByteArray());
			return copy;
		}
		catch (IOException e) {
			throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
		}
	}

	/////////////////////// facade method ////////////////////////

	protected SecureChannel buildChannel(ServerCapabilities capsSource) {
		byte csData[] = new byte[KEY_SIZE + CS_LABEL_DES.length];
		byte scData[] = new byte[KEY_SIZE + SC_LABEL_DES.length];
		byte csKey[];
		byte scKey[];
		Digest digest = new Md5Digest();

		int flags = capsSource.getSymmetricFlag();
		int len = capsSource.getKeyBits();

		System.arraycopy(sessionKey.toByteArray(), 0, csData, 0, KEY_SIZE);
		// Flag 2 picks the DES labels and 4 the RC4 labels; any other flag leaves the label bytes
		// zero, so both directions hash the same input and get equal keys.
		if (flags == 2) {
			System.arraycopy(CS_LABEL_DES, 0, csData, KEY_SIZE, CS_LABEL_DES.length);
		}
		else if (flags == 4) {
			System.arraycopy(CS_LABEL_RC4, 0, csData, KEY_SIZE, CS_LABEL_RC4.length);
		}
		digest.update(csData, 0, csData.length);
		csKey = digest.digest();
		// keep only the first len bits of the key
		ByteUtils.clearBytes(csKey, len / 8, csKey.length - (len / 8));

		System.arraycopy(sessionKey.toByteArray(), 0, scData, 0, KEY_SIZE);
		if (flags == 2) {
			System.arraycopy(SC_LABEL_DES, 0, scData, KEY_SIZE, SC_LABEL_DES.length);
		}
		else if (flags == 4) {
			System.arraycopy(SC_LABEL_RC4, 0, scData, KEY_SIZE, SC_LABEL_RC4.length);
		}
		digest.update(scData, 0, scData.length);
		scKey = digest.digest();
		// As with csKey, only the first keyBits/8 bytes are kept and the rest are zeroed: 40 bits
		// keeps 5 bytes and clears 11, and 128 keeps all 16. A value over 128 gives a negative
		// clear length, and clearBytes throws.
		ByteUtils.clearBytes(scKey, len / 8, scKey.length - (len / 8));

		return new SecureChannel(csKey, scKey, capsSource, this);
	}

	/////////////////////// setters /////////////////////////

	public void setKey(ByteArrayOutputStream inKey) throws GatewayException {
		// Replaces the key with a copy of inKey without a size check; keyDigest keeps its old
		// value.
		try {
			sessionKey = new ByteArrayOutputStream(inKey.size());
			sessionKey.write(inKey.toByteArray());
		}
		catch (IOException e) {
			throw new GatewayException("Session Key is not in the Correct: " + e.toString(), 16);
		}
	}

}
