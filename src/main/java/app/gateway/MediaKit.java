/*
 * Wraps a user's key media behind one API for login, password change, signing, raw RSA block
 * operations, certificates and user details. The media can be a password-protected store file, a
 * read-only file, a key diskette, a PKCS#11 token, or, for the anonymous and user/password kinds,
 * no store at all. A constructor or createCertifiedMedia records the kind in mediaKind, and
 * openMedia builds either the MediaAccess store or the Pkcs11Media wrapper. Most methods then
 * branch on mediaKind first. Stored-key operations read the first entry of media.listKeys() and
 * size their buffers with getKeySizeBytes, so a key must exist before signing or encrypting.
 * Failures surface as GatewayException with numeric codes: 22 when opening fails, 23 when no media
 * is open, and 28, 41, 42 or 43 for login results.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import app.license.keys.ArSignature;
import app.license.keys.AuthException;
import app.license.keys.Certificate;
import app.license.keys.Credentials;
import app.license.keys.DisketteKeyStore;
import app.license.keys.FileMedia;
import app.license.keys.MediaAccess;
import app.license.keys.SecretKey;
import app.license.keys.SecureStore;
import crypto.core.Algorithmic;
import crypto.dsa.DsaParameters;
import crypto.dsa.DsaPrivateKey;
import crypto.dsa.DsaPublicKey;
import crypto.dsa.DsaSignature;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import crypto.primes.KeyUtil;
import crypto.rsa.RsaCore;
import crypto.rsa.RsaEngine;
import crypto.rsa.RsaKeyParameters;
import crypto.rsa.RsaPrivateCrtKey;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Random;

public class MediaKit {


	/**
	 * Shared generator, assigned once in the static block below; it fills the random padding in
	 * signData and feeds key generation in generateKey.
	 */
	private static final Random random;
	/**
	 * Key store for the file, read-only and diskette kinds; openMedia leaves it null for the
	 * anonymous, user/password and PKCS#11 kinds, and methods that check it report code 23 while
	 * it is null.
	 */
	private  MediaAccess media;
	/**
	 * Set only by openMedia when the kind is PKCS11_MEDIA; every PKCS#11 branch in this class
	 * calls through it instead of media.
	 */
	private Pkcs11Media pkcs11Media;


	/**
	 * Holds one of the *_MEDIA constants below and selects the branch taken by nearly every
	 * method.
	 */
	protected byte mediaKind;
	/**
	 * Path given at open time; the X509 certificate and certifier files are found by replacing its
	 * last three characters with "crt" or "nam".
	 */
	private String mediaPath;

	/**
	 * Filled only by the two-string constructor; the other constructors leave it null.
	 */
	private String secondaryName;
	/**
	 * For the user/password kinds this is the only secret kept; logout clears it to an empty
	 * string for the anonymous and user/password kinds.
	 */
	private String password;


	// kind of Media
	public static final byte ANONYMOUS_MEDIA = 10;
	/**
	 * mediaKindForCode maps the string codes further down onto these byte kinds, and
	 * getMediaKindName maps them onto the labels.
	 */
	public static final byte USER_PASSWORD_MEDIA = 12;
	public static final byte SOFTWARE_MEDIA = 2;
	public static final byte KEY_DISKETTE_MEDIA = 3;
	public static final byte READ_ONLY_MEDIA = 4;
	public static final byte PKCS11_MEDIA = 20;



	/**
	 * Length of an MD5 digest; signData and rsaDecrypt place this many digest bytes at the end of
	 * a key-size block.
	 */
	private static final int HASH_BYTES = 16;

	// key type
	public static final byte KEY_TYPE_RSA = 0;
	/**
	 * getKeyType returns one of these; PKCS#11 media always report KEY_TYPE_RSA.
	 */
	public static final byte KEY_TYPE_DSA = 1;
	// definitions of codes
	public static final byte MEDIA_FILE_KIND = 2;
	/**
	 * Only the codes tested in mediaKindForCode map to a kind there; "5" maps to
	 * USER_PASSWORD_MEDIA (12), and any other text, such as CERT_CODE_6, falls through to
	 * ANONYMOUS_MEDIA.
	 */
	public static final String SOFTWARE_CODE = "2";
	public static final String KEY_DISKETTE_CODE = "3";
	public static final String USER_PASSWORD_CODE = "5";
	public static final String CERT_CODE_6 = "6";
	public static final String READ_ONLY_CODE = "7";
	public static final String PKCS11_CODE = "20";

	public static final String ANONYMOUS_LABEL = "Anonymous";
	public static final String ANONYMOUS_USER_ID = "Anonymous";
	public static final String ANONYMOUS_PASSWORD_TEXT = "Anonymous User Password";
	public static final String ANONYMOUS_PASSWORD_LABEL = "Anonymous User Password";

	public static final int BLOCK_LENGTH = 16;
	public static final int SECRET_SIZE = 32;
	public static final int PAD_LENGTH = 16;

	// label for secondery authentication kinds
	public static final String USER_PASSWORD_LABEL = "User And Password";
	/**
	 * Returned by getMediaKindName; a kind without a label there yields an empty string.
	 */
	public static final String ANONYMOUS_MEDIA_LABEL = "Anonymous";
	public static final String SOFTWARE_MEDIA_LABEL = "Software Media";
	public static final String KEY_DISKETTE_LABEL = "Key Diskette";
	public static final String READ_ONLY_LABEL = "ReadOnly";
	public static final String PKCS11_MEDIA_LABEL = "PKCS11 Media";

	// cert types
	public static final byte CERT_TYPE_UNKNOWN = 0;
	/**
	 * certTypeForName produces one of these from a certificate label, and putCertificate picks its
	 * storage branch from them.
	 */
	public static final byte CERT_TYPE_ALT = 1;
	public static final byte CERT_TYPE_RSA_PROPRIETARY = 2;
	public static final byte CERT_TYPE_DSA_PROPRIETARY = 6;
	public static final byte CERT_TYPE_RSA_BY_DSA = 7;
	public static final byte CERT_TYPE_DSA_BY_RSA = 8;
	public static final byte CERT_TYPE_X509 = 20;

	// DSA Keys P,Q,G
	private static final byte[] DSA_PRIME_P = new byte[] { (byte)0xd0, (byte)0xaa, (byte)0x14, (byte)0xad, (byte)0x65, (byte)0x4a, (byte)0x7f, (byte)0xc5, (byte)0x7a,
		(byte)0x86, (byte)0x15, (byte)0xc0, (byte)0x22, (byte)0x98, (byte)0x6a, (byte)0x7a, (byte)0x82, (byte)0x98, (byte)0x70, (byte)0xae, (byte)0x55,
		(byte)0xa0, (byte)0x30, (byte)0x4d, (byte)0x7a, (byte)0xcd, (byte)0xd5, (byte)0x28, (byte)0x04, (byte)0x84, (byte)0x3a, (byte)0xdf, (byte)0x4d,
		(byte)0x08, (byte)0xcc, (byte)0xa0, (byte)0x9b, (byte)0x87, (byte)0xe4, (byte)0x75, (byte)0x2b, (byte)0xe2, (byte)0xf9, (byte)0x82, (byte)0x8a,
		(byte)0xeb, (byte)0xc5, (byte)0x35, (byte)0x32, (byte)0x63, (byte)0x4c, (byte)0x0a, (byte)0x56, (byte)0x4b, (byte)0x4c, (byte)0x07, (byte)0x3e,
		(byte)0x2a, (byte)0x18, (byte)0x4e, (byte)0xec, (byte)0xcd, (byte)0x10, (byte)0xeb, (byte)0xf3, (byte)0x3d, (byte)0x8f, (byte)0x59, (byte)0x32,
		(byte)0x23, (byte)0x9e, (byte)0x72, (byte)0xa5, (byte)0x9d, (byte)0x5b, (byte)0xbd, (byte)0x80, (byte)0xa4, (byte)0x6f, (byte)0xaa, (byte)0xd3,
		(byte)0x53, (byte)0x0c, (byte)0x90, (byte)0xc8, (byte)0xed, (byte)0x5f, (byte)0xde, (byte)0xf6, (byte)0xe5, (byte)0xb9, (byte)0xee, (byte)0xfd,
		(byte)0x1a, (byte)0x34, (byte)0x20, (byte)0x36, (byte)0xc7, (byte)0x84, (byte)0x4b, (byte)0x0c, (byte)0x2a, (byte)0xd7, (byte)0x5f, (byte)0x1d,
		(byte)0x3e, (byte)0x90, (byte)0xe1, (byte)0x68, (byte)0xaf, (byte)0x2e, (byte)0x2f, (byte)0x6c, (byte)0xa5, (byte)0x6c, (byte)0x9d, (byte)0x1c,
		(byte)0xdd, (byte)0xef, (byte)0xa3, (byte)0x86, (byte)0x7d, (byte)0xc6, (byte)0xd6, (byte)0xec, (byte)0xf7, (byte)0xa1, (byte)0x41
	};

	/**
	 * Together with DSA_PRIME_P above and DSA_GENERATOR_G below, these fixed domain values build
	 * the DsaParameters used by generateKey and newDsaKey, so every DSA key made here shares them.
	 */
	private static final byte[] DSA_SUBPRIME_Q = new byte[] { (byte)0xed, (byte)0x4b, (byte)0xbe, (byte)0x3b, (byte)0x8d, (byte)0x0e, (byte)0xc8, (byte)0x96, (byte)0x03,
		(byte)0xca, (byte)0x4d, (byte)0xc4, (byte)0x12, (byte)0x2a, (byte)0x6b, (byte)0x9e, (byte)0x81, (byte)0xf0, (byte)0x8f, (byte)0xb7
	};

	private static final byte[] DSA_GENERATOR_G = new byte[] { (byte)0x3a, (byte)0x73, (byte)0xe9, (byte)0x93, (byte)0xae, (byte)0x4a, (byte)0x11, (byte)0x38, (byte)0x5e,
		(byte)0xff, (byte)0xa8, (byte)0xaa, (byte)0xfe, (byte)0xd5, (byte)0x5c, (byte)0x6d, (byte)0x4a, (byte)0x62, (byte)0x4b, (byte)0xdc, (byte)0xd7,
		(byte)0x7e, (byte)0xfa, (byte)0x7c, (byte)0x56, (byte)0x39, (byte)0xb6, (byte)0x8a, (byte)0x5d, (byte)0x2a, (byte)0x03, (byte)0x3a, (byte)0x63,
		(byte)0x30, (byte)0xeb, (byte)0xe9, (byte)0x93, (byte)0x64, (byte)0x1f, (byte)0x0d, (byte)0x58, (byte)0x43, (byte)0x70, (byte)0x81, (byte)0x9e,
		(byte)0xf5, (byte)0x64, (byte)0x7c, (byte)0x18, (byte)0x02, (byte)0x18, (byte)0x1f, (byte)0x65, (byte)0xd6, (byte)0x48, (byte)0xaa, (byte)0x17,
		(byte)0xad, (byte)0x7f, (byte)0x3d, (byte)0xf2, (byte)0x78, (byte)0x68, (byte)0x8d, (byte)0x99, (byte)0x81, (byte)0x01, (byte)0xae, (byte)0x63,
		(byte)0x0f, (byte)0xca, (byte)0x9e, (byte)0x27, (byte)0xdc, (byte)0x5f, (byte)0xf0, (byte)0x76, (byte)0x8d, (byte)0x6e, (byte)0x68, (byte)0x0a,
		(byte)0xa2, (byte)0x47, (byte)0x87, (byte)0x16, (byte)0x98, (byte)0xe4, (byte)0x49, (byte)0x6c, (byte)0x1f, (byte)0xc0, (byte)0x19, (byte)0xff,
		(byte)0x1b, (byte)0x99, (byte)0xaf, (byte)0xaf, (byte)0xc6, (byte)0x58, (byte)0x0e, (byte)0x4d, (byte)0x4d, (byte)0x6f, (byte)0x01, (byte)0x59,
		(byte)0xf2, (byte)0x1f, (byte)0x3c, (byte)0x87, (byte)0x0c, (byte)0x8f, (byte)0x96, (byte)0x18, (byte)0x57, (byte)0x38, (byte)0x08, (byte)0x07,
		(byte)0xa1, (byte)0xa1, (byte)0x36, (byte)0x9c, (byte)0xf7, (byte)0xfe, (byte)0xe4, (byte)0x76, (byte)0xb2, (byte)0x91, (byte)0x4d
	};



	public MediaKit() {

		// No store is opened, so methods that need media throw code 23 until another instance is
		// used.
		mediaKind = ANONYMOUS_MEDIA;
	}

	public MediaKit(byte kind, String path, int slot, String userPin) throws GatewayException,  Exception {

		try {

			// For PKCS#11 the path is ignored and slot and userPin go to the token; for other
			// kinds slot and userPin are ignored.
			openMedia(kind, path, true, slot, userPin);
		}

		catch (Exception e) {

			// Any open failure, including an already-coded GatewayException, is re-wrapped with
			// code 22.
			throw new GatewayException("CPWMedia Kit Error: " + e.toString(), 22);
		}
	}

	// constractor with secondary named key
	public MediaKit(byte kind, String secondaryName, String key, int slot, String label) throws GatewayException,  Exception {
		// The key argument is used as the path and label as the PIN; secondaryName then serves as
		// the login password, except for the user/password kind, where it becomes the stored
		// password without any check.
		try {
			openMedia(kind, key, true, slot, label);
		}

		catch (Exception e) {

			throw new GatewayException("CPWMedia Kit Error: " + e.toString(), 22);
		}

		try {

			// The anonymous and user/password kinds have no store to log into, so login is skipped
			// for them.
			if (kind == USER_PASSWORD_MEDIA || kind == ANONYMOUS_MEDIA) {
				if (kind == USER_PASSWORD_MEDIA) {
						password = new String(secondaryName);
				}
			}
			else
				login(secondaryName);
		}

		catch (GatewayException code) {

			// Rethrown with the same text and code so login results such as 28, 41, 42 and 43
			// reach the caller unchanged.
			throw new GatewayException(code.getErrorText(), code.getErrorCode());
		}

		catch (Exception e) {

			// Any other failure during login is reported as a wrong-password code, 28.
			throw new GatewayException("CPWMedia Kit Error: " + e.toString(), 28);
		}
	}

	/**
	 * Opens without logging in, passing slot -1 and an empty PIN; checkWithSize false skips the
	 * non-empty-file test, which createMedia relies on when the file does not exist yet.
	 */
	public MediaKit(byte kind, String path, boolean checkWithSize) throws GatewayException,  Exception {

		try {

			openMedia(kind, path, checkWithSize, -1, "");
		}

		catch (Exception e) {

			throw new GatewayException("CPWMedia Kit Error: " + e.toString(), 22);
		}
	}

	/**
	 * Opens no store at all; the instance only carries the name and password for user/password
	 * media.
	 */
	public MediaKit(String secondaryName, String password) throws GatewayException,  Exception {
		mediaKind = USER_PASSWORD_MEDIA;
		this.secondaryName = new String(secondaryName);
		this.password = new String(password);
	}


	public void changePassword(String oldPassword, String newPassword) throws GatewayException {

		// Tokens change their PIN themselves; any token error becomes code 29.
		if (mediaKind == PKCS11_MEDIA) {
			try {
				pkcs11Media.changePassword(oldPassword, newPassword);
			} catch (GatewayException code) {
				throw new GatewayException("failed to change password to media", 29);
			}
			return;
		}

		// was already logged in  ?
		boolean wasLogged = false;

		// The old password is first tried through login so that wrong-password and locked errors
		// surface with their own codes before any change is attempted.
		try {
			try {
				login(oldPassword);
			} catch (GatewayException e) {

				// 43: password expired
				if (e.getErrorCode() == 43) {
					wasLogged = true;
				} else {
					throw e;
				}
			}

			// A successful login is undone before the change, leaving the store in the state
			// loginWithPassword expects.
			if (!wasLogged) {
				logout();
			}

			// The store performs the actual change from the old to the new password; a false
			// result becomes code 29.
			if (!media.loginWithPassword(oldPassword, newPassword)) {
				throw new GatewayException("faild to change password to media", 29);
			}

		} catch (AuthException exp) {
			throw new GatewayException("change password failure", 32);
		}
	}

	// returns true if this media matches the params requested, otherwise false.
	public boolean matchesMediaParams(String keyExpiration, String passwordSize, String attempts)
		throws GatewayException,  Exception {

		// PKCS#11 media never match. For other kinds the three strings must be decimal integers,
		// or Integer's constructor throws NumberFormatException, which propagates as an Exception.
		if (mediaKind == PKCS11_MEDIA)
			return false;

		// All three policy values must equal those of the stored secondary key for a match.
		SecretKey secretKey = media.getSecondaryKey();
		Integer expiration = new Integer(keyExpiration);
		Integer minimum = new Integer(passwordSize);
		Integer maxAttempts = new Integer(attempts);

		if ((expiration.intValue() != secretKey.getExpiration()) || (minimum.intValue() != secretKey.getMinLength()) ||
			(maxAttempts.intValue() != secretKey.getMaxAttempts())) {
			return false;
		}
		return true;
	}

	public static byte mediaKindForCode(String kind) {

		// Exact, case-sensitive string compare; a null kind throws NullPointerException.
		if (kind.equals(SOFTWARE_CODE))
			return SOFTWARE_MEDIA;
		else if (kind.equals(KEY_DISKETTE_CODE))
				return KEY_DISKETTE_MEDIA;
		else if (kind.equals(USER_PASSWORD_CODE))
				return USER_PASSWORD_MEDIA;
		else if (kind.equals(READ_ONLY_CODE))
				 return READ_ONLY_MEDIA;
		else if (kind.equals(PKCS11_CODE))
				return PKCS11_MEDIA;


		else return ANONYMOUS_MEDIA;

	}

	public static byte certTypeForName(String certName) {

		// Each branch below compares the label with a Certificate constant; an unmatched label
		// returns CERT_TYPE_UNKNOWN (0).
		Logger.log(2, "In GetCertType" +  certName);

		if (certName.equals(Certificate.RSA_BY_DSA))
			return CERT_TYPE_RSA_BY_DSA;
		else if (certName.equals(Certificate.DSA_BY_RSA))
			return CERT_TYPE_DSA_BY_RSA;
		else if (certName.equals(Certificate.RSA_PROPRIETARY))
			return CERT_TYPE_RSA_PROPRIETARY;
		else if (certName.equals (Certificate.DSA_PROPRIETARY))
			return CERT_TYPE_DSA_PROPRIETARY;
		else if (certName.equals(Certificate.X509))
			return CERT_TYPE_X509;
		else
			return CERT_TYPE_UNKNOWN;
	}

	public byte getCertificateType() throws GatewayException {

		Logger.log(2, "In GetCertificateType");

		// Tokens are treated as holding X509 certificates without reading anything.
		if (mediaKind == PKCS11_MEDIA)
			return CERT_TYPE_X509;

		if (this.media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		// A store with no readable certificate makes getCertificate throw, and that case is
		// reported as X509 here, which sends getCertificateBytes and getCertifierId to the side
		// files beside mediaPath.
		try {

			Certificate cert = getCertificate();
			return certTypeForName(cert.getLabel());
		}

		catch (Exception e) {
			Logger.log(3, "GetCertificateType return X509");
			return CERT_TYPE_X509;
		}
	}

	public byte getKeyType() {

		if (mediaKind == PKCS11_MEDIA)
			return KEY_TYPE_RSA;

		Algorithmic key = getPrivateKey();

		// Only the exact algorithm name "RSA" counts as RSA; any other name is reported as DSA.
		if (key.getAlgorithm().getName().compareTo("RSA") == 0)
			return KEY_TYPE_RSA;
		else
			return KEY_TYPE_DSA;
	}

	public String getSecondaryName() {

		return secondaryName;

	}

	public String getPassword() {

		return password;

	}

	/**
	 * Turns every remaining byte of the stream into two uppercase hex characters, sizing the
	 * output from available() before reading. For example, read() returns 171 for byte 0xAB:
	 * 171/16 = 10 gives 'A' and 171%16 = 11 gives 'B'. read() yields 0..255, so no sign correction
	 * is needed here, unlike bytesToHex.
	 */
	private static String streamToHex(ByteArrayInputStream plainIn) {

		int secretLength = plainIn.available();
		int secretRec;
		byte[] secret = new byte[secretLength * 2];

		for (int i = 0; i < secretLength; i++) {

			secretRec = plainIn.read();

			secret[2 * i] = (byte) (secretRec / 16);

			if (secret[2 * i] < 10)
				secret[2 * i] += ((byte) '0');
			else
				secret[2 * i] += ((byte) 'A') - 10;

			secret[2 * i + 1] = (byte) (secretRec % 16);

			if (secret[2 * i + 1] < 10)
				secret[2 * i + 1] += ((byte) '0');
			else
				secret[2 * i + 1] += ((byte) 'A') - 10;

		}


		return new String(secret);

	}

	/**
	 * Same value as getKeySizeBytes; putCertificate sizes its placeholder proof with it.
	 */
	protected short getKeyBytes() {
		return getKeySizeBytes();
	}



	protected short getKeySizeBytes() {

		// For a token the size comes from its block size instead of a stored key.
		if (mediaKind == PKCS11_MEDIA) {
			return pkcs11Media.getBlockSize();
		}

		Algorithmic key = getPrivateKey();

		// The size is the bit length divided by 8, so a 1024-bit RSA key gives 128 bytes; a DSA
		// key takes its size from the fixed P, Q, G parameters.
		if (key.getAlgorithm().getName().compareTo("RSA") == 0)
			return (short) (((RsaKeyParameters) key.getAlgorithm()).getBitLength() / 8);
		else
			return (short) (((DsaParameters) key.getAlgorithm()).getBitLength() / 8);
	}



	/**
	 * Assumes the first stored key is a DSA public key; any other key type makes the cast throw
	 * ClassCastException.
	 */
	public DsaPublicKey getDsaKey() {
		return (DsaPublicKey)this.media.listKeys()[0];
	}

	/**
	 * All key accessors in this class read index 0, so only the first stored key is ever used.
	 */
	public Algorithmic getPrivateKey() {
		return this.media.listKeys()[0];
	}

	/**
	 * The first key must be an RSA CRT private key; encryptBlock runs its private-key operation.
	 */
	public RsaPrivateCrtKey getCipher() {
		return (RsaPrivateCrtKey) this.media.listKeys()[0];
	}


	public RsaCore getEncryptionKey() {
		  // Builds a public-key engine from the first key's exponent and modulus; processKeyBlock
		  // and the certificate builders use it as the public half.
		  Algorithmic pk = this.media.listKeys()[0];

		  return new RsaEngine(((RsaCore) pk).getExponent(), ((RsaCore) pk).getModulus());
	}

	/**
	 * Hashes the string's bytes in the platform default charset with MD5, signs the 16-byte digest
	 * with signData and returns the signature as uppercase hex; any failure becomes code 25.
	 */
	public String signString(String plainText) throws GatewayException {

		try {

			// Create an MD5 digest object
			Digest mdp = new Md5Digest();

			byte[] plainBytes = plainText.getBytes();
			mdp.update(plainBytes, 0, plainBytes.length);

			// digest the plain text string
			byte[] plainBuffer = mdp.doFinal();

			System.out.println(plainText.length());
			System.out.println(plainBuffer[0]);
			System.out.println(plainBuffer[15]);

			// encrypt the digested text using internal private key
			byte[] encrypted = this.signData(plainBuffer, 0, plainBuffer.length);

			// convert array to input stream, and then to Hex strings
			return streamToHex(new ByteArrayInputStream(encrypted, 0, encrypted.length));
		}
		catch (Exception e)	{
			throw new GatewayException("Signature problem " + e.toString(), 25);
		}
	}


	/**
	 * Applies the private key to one block, whatever the method name suggests: a token runs its
	 * rsaDecrypt, and a stored key runs decryptInto. The output is always one key size long.
	 */
	public byte[] encryptBlock(byte[] data) throws GatewayException {
		byte[] encrypted;

		if (mediaKind == PKCS11_MEDIA) {
			try {
				encrypted = pkcs11Media.rsaDecrypt(data);
			} catch (GatewayException code) {
				throw new GatewayException(code.getErrorText(), code.getErrorCode());
			}
		} else {
			RsaPrivateCrtKey key;

			// get the Signature key
			key = this.getCipher();

			// the length of the encrypted key will be the length of the key
			encrypted = new byte[getKeySizeBytes()];

			// perform the encryption
			key.decryptInto(data, encrypted, 0, this.getKeySizeBytes());
		}

		return encrypted;
	}

	/**
	 * Applies the public exponent and modulus from getEncryptionKey to one block; the output is
	 * again one key size long.
	 */
	public byte[] processKeyBlock(byte[] data) {
		byte[] encrypted;
		RsaCore key;
		// get the Signature key
		key = getEncryptionKey();
		encrypted = new byte[this.getKeySizeBytes()];
		key.cryptInto(data, encrypted, 0, this.getKeySizeBytes());
		return encrypted;
	}

	/**
	 * Drops a single leading zero byte, only when the array is longer than the key size. For
	 * example, a 129-byte modulus starting with 0 under a 128-byte key becomes 128 bytes, while a
	 * 128-byte array is returned unchanged.
	 */
	private byte[] stripLeadingZero(byte[] array) {
		byte[] source = array;

		// drop a leading zero byte when the array is longer than the key
		if (source[0] == 0 & source.length > this.getKeySizeBytes())
		{
			source = new byte[array.length - 1];
			System.arraycopy(array, 1, source, 0, array.length - 1);
		}

		return source;
	}

	public void setPassword(String password) {

		this.password = password;
	}


	// converts byte array of ascii hex digits to the internal byte array
	public static void hexToBytes(String hexString, byte[] receivedArray) {

		// Decodes pairs of hex characters into receivedArray, which must hold at least length/2
		// bytes. For example, "1F" gives 16*1 + 15 = 31. An odd trailing character is ignored, and
		// non-hex characters count as 0.
		int length = hexString.length();
		byte[] data = hexString.getBytes();

		for (int i = 0; i < (length / 2); i++) {

			receivedArray[i] = (byte) (16 * hexDigitValue(data[2 * i]) + hexDigitValue(data[2 * i + 1]));
		}

	}


	/**
	 * mediaKind and mediaPath are set before the kind is opened, so they keep their new values
	 * even if opening fails; new String(path) throws for a null path, which is then wrapped as
	 * code 22.
	 */
	private void openMedia(byte kind, String path, boolean checkWithSize, int slot, String userPin) throws GatewayException,  Exception {

		try {
			mediaKind = kind;
			mediaPath = new String(path);

			// A missing file makes FileInputStream throw, and an existing but empty file is
			// rejected explicitly; both end as code 22.
			if (kind == SOFTWARE_MEDIA) {
				// an empty media file counts as missing
				if (checkWithSize) {
					FileInputStream fIn = new FileInputStream(path);
					int available = fIn.available();
					fIn.close();
					if (available == 0) {
						throw new GatewayException("File Not Found", 22);
					}
				}
				media = new SecureStore(path);
			}
			else if (kind == READ_ONLY_MEDIA) {
				if (checkWithSize) {
					FileInputStream fIn = new FileInputStream(path);
					int available = fIn.available();
					fIn.close();
					if (available == 0) {
						throw new GatewayException("File Not Found", 22);
					}
				}
				media = new FileMedia(path);
			}
			else if (kind == KEY_DISKETTE_MEDIA) {
				// A key diskette ignores the given path and always opens drive "a:".
				media = new DisketteKeyStore("a:");
			}
			else if (kind == PKCS11_MEDIA) {
				// The anonymous and user/password kinds match no branch, so nothing is opened for
				// them and media stays null.
				pkcs11Media = new Pkcs11Media(slot, userPin);
			}
		}

		catch (Exception e) {

			// Wraps every failure, including the "File Not Found" GatewayException above, as code
			// 22, with the inner exception's text in the message.
			throw new GatewayException("CPWMedia Kit Error: " + e.toString(), 22);
		}
	}


	// converts a byte array to string representing the hexadecimal ascii value
	public static String bytesToHex(byte[] buffer) {

		// Same hex layout as streamToHex, but it reads signed bytes from an array.
		int length = buffer.length;
		byte[] newBuffer = new byte[length * 2];
		int current;

		for (int i = 0; i < length; i++) {

			current = buffer[i];

			// Java bytes are signed, so negatives are shifted into 0..255 first; for example, -1
			// becomes 255 and then "FF".
			if (current < 0)
				current += 256;

			newBuffer[2 * i] = (byte) (current / 16);
			if (newBuffer[2 * i] < 10)
				newBuffer[2 * i] += ((byte) '0');
			else
				newBuffer[2 * i] += ((byte) 'A') - 10;

			newBuffer[2 * i + 1] = (byte) (current % 16);


			if (newBuffer[2 * i + 1] < 10)
				newBuffer[2 * i + 1] += ((byte) '0');
			else
				newBuffer[2 * i + 1] += ((byte) 'A') - 10;
		}

		return new String(newBuffer);
	}

	private static int hexDigitValue(byte hexDigit) {
		// Accepts both lower- and upper-case digits; anything else maps to 0 instead of failing.
		if ((hexDigit >= '0') && (hexDigit <= '9'))
			return hexDigit - '0';
		else if ((hexDigit >= 'a') && (hexDigit <= 'f'))
			return hexDigit - 'a' + 10;
		else if ((hexDigit >= 'A') && (hexDigit <= 'F'))
			return hexDigit - 'A' + 10;
		else
			return 0;
	}


	/**
	 * Set in the static block to the four bytes 00 01 00 01, the same digits that
	 * getKeyExponentString reports. generateKey passes it as the RSA public exponent, and
	 * getPublicExponent returns it.
	 */
	public static final byte[] PUBLIC_EXPONENT_BYTES = new byte[4];

	static {
		PUBLIC_EXPONENT_BYTES[1] = 1;
		PUBLIC_EXPONENT_BYTES[3] = 1;
		// random is a static final field, so it must be assigned exactly once, here in the static
		// initializer.
		random = KeyUtil.getSharedRandom();
	}

	/**
	 * Builds new media in the required order: open without the size check, apply the password
	 * policy, write the user credentials, then log in and generate the key.
	 */
	private static MediaKit createMedia(int keySize, String userId, String userName, byte mediaKind, String mediaPassword, String mediaPath, byte keyType, String keyExpiration, String minimumPasswordSize, String passwordAttemps) throws GatewayException,  Exception {

		try {

			// Only the software store creates missing parent directories for its new file; the
			// other kinds use the path as given.
			if (mediaKind == SOFTWARE_MEDIA) {
				File file = new File(mediaPath);
				String parent = file.getAbsoluteFile().getParent();
				File parentFile = new File(parent);
				parentFile.mkdirs();
			}

			// checkWithSize is false because the store file may not exist yet or may still be
			// empty.
			MediaKit newMedia = new MediaKit(mediaKind, mediaPath, false);
			Integer expiration = new Integer(keyExpiration);
			Integer minimum = new Integer(minimumPasswordSize);
			Integer maxAttempts = new Integer(passwordAttemps);

			// The policy is set before personalization, so the media password given to
			// personalizeMedia is checked against it (code 44 on a bad length).
			newMedia.setMediaParams(expiration, minimum, maxAttempts);

			Logger.log(3, "before personalize");
			Credentials credentials = new Credentials(userId, userName);
			newMedia.personalizeMedia(credentials, mediaPassword);

			Logger.log(3, "before key generation");
			newMedia.generateKey(keySize, mediaPassword, keyType);
			return newMedia;
		}

		catch (GatewayException e) {
			throw e;
		}

		catch (IOException e) {
			// I/O failures become code 21 with an empty message; other exceptions from the steps
			// above propagate unchanged.
			throw new GatewayException("", 21);
		}
	}

	public byte[] processData(byte[] data, int offset, int length) throws GatewayException {

		// The check matches the backend for the kind: a token needs pkcs11Media, and every other
		// kind needs media.
		if (this.mediaKind == PKCS11_MEDIA) {
			if (pkcs11Media == null) {
				throw new GatewayException("Media is not logged",  23);
			}
		} else if (media == null) {
			throw new GatewayException("Media is not logged",  23);
		}

		// Copies length bytes starting at offset into a fresh array; if data ends early,
		// ByteArrayInputStream stops at the array end and the remaining bytes stay zero.
		ByteArrayInputStream plainIn = new ByteArrayInputStream(data, offset, length);
		byte[] arr = new byte[length];

		plainIn.read(arr, 0, arr.length);
		return this.encryptBlock(arr);

	}


	/*
	Signs a RAW array with the user's private key.
	*/
	public byte[] signData(byte[] data, int offset, int length) throws GatewayException {

		// The not-logged-in check differs by kind in the same way as in processData.
		if (this.mediaKind == PKCS11_MEDIA) {
			if (pkcs11Media == null) {
				throw new GatewayException("PKCS11-Media is not logged",  23);
			}
		} else if (media == null) {
			throw new GatewayException("Media is not logged",  23);
		}

		// safty precaution: check if we have an invalid key
		if ((getKeySizeBytes() - length - 1) < HASH_BYTES) {

			throw new GatewayException("doSignature: failed due to len problems", 25);
		}

		if (getKeyType() == KEY_TYPE_RSA) {

			// RSA layout, traced for a 128-byte key and 16 bytes of data: byte 0 is zero, bytes
			// 1..16 hold the data, bytes 17..111 keep random filler, and bytes 112..127 hold the
			// MD5 of bytes 0..111. The block then goes through the private-key operation.
			// rsaDecrypt checks this same zero-byte and MD5 layout.
			byte[] template = new byte[getKeySizeBytes()];


			// create a digest object
			Digest mdp = new Md5Digest();


			random.nextBytes(template);  //Add random up front (entirely)

			// The zero is written after the random fill, so the first byte of the block is always
			// 0.
			template[0] = 0;
			System.arraycopy(data, offset, template, 1, length); //Add the data into the rest

			//Write out the remaining bytes as the MD5 hash done to the previous bytes
			mdp.update(template, 0, this.getKeySizeBytes() - HASH_BYTES);
			System.arraycopy(mdp.doFinal(), 0, template, this.getKeySizeBytes() - HASH_BYTES, HASH_BYTES);

			return this.encryptBlock(template);

		} else {

			// For DSA the data is hashed with SHA-1 and signed with the first stored key as a
			// DsaPrivateKey; the encoded signature is returned, and the template array takes no
			// part in it.
			byte[] template = new byte[this.getKeySizeBytes()];

			// create a digest object
			Digest mdp = new Sha1Digest();

			// generate digest
			mdp.update(data, offset, length);
			byte[] digest = mdp.doFinal();

			// sign hash
			DsaPrivateKey key = this.getSignatureKey();
			return ((DsaSignature) key.sign(digest)).getEncoded();

		}
	}


	public byte[] processRange(byte[] data, int offset, int length) throws GatewayException {

		byte[] arr;

		// Unlike processData, only media is checked, so this runs on stored keys and never on a
		// token.
		if (media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		ByteArrayInputStream plainIn = new ByteArrayInputStream(data, offset, length);
		arr = new byte[length];

		plainIn.read(arr, 0, arr.length);
		// Uses the public half of the key, so this reverses the private operation that
		// encryptBlock performs.
		return this.processKeyBlock(arr);

	}





	/** Sets the access to media
	@param keyExpiration    expiration date (Integer)
	@param minimumPasswordSize  minimal size of password (Integer)
	@param passwordAttemps   number of allowed information tries (Integer)
	@return true if succeeds, else false */
	public boolean setMediaParams(Integer keyExpiration, Integer minimumPasswordSize,

			Integer passwordAttemps) throws GatewayException {

		// Only store-backed kinds take a policy. The new secret key carries the minimum length,
		// expiration and attempts, and the store's applyPolicy result is returned. The other kinds
		// return true without doing anything.
		if (mediaKind != ANONYMOUS_MEDIA && mediaKind != USER_PASSWORD_MEDIA && mediaKind != PKCS11_MEDIA) {

			SecretKey secretKey;

			try {
				secretKey = new SecretKey(minimumPasswordSize, keyExpiration, false, passwordAttemps, 0);
				media.importKey(secretKey);

				return media.applyPolicy();

			} catch (AuthException exp) {

				// Store authorisation failures become code 32.
				throw new GatewayException("media format failure", 32);
			}
		}
		return true;
	}


	/** Generates private and public keys at the user's media. **/
	public void generateKey(int keySize, String password, byte keyType) throws GatewayException {

		DsaParameters keyAlg;
		RsaKeyParameters rsaAlg;

		// RSA keys use keySize bits with PUBLIC_EXPONENT_BYTES as the exponent; the DSA branch
		// ignores keySize and takes its size from the fixed P, Q, G parameters.
		if (keyType == KEY_TYPE_RSA) {

			Logger.log(3, "Generating RSA Key");
			rsaAlg = new RsaKeyParameters(PUBLIC_EXPONENT_BYTES, keySize);

			// The store must be logged in before createKeyWith, so a wrong or empty password fails
			// here with a login code before any key is made.
			login(password);
			try {

				media.createKeyWith(rsaAlg, random, false);
			} catch (AuthException exp) {
				throw new GatewayException("media format failure", 32);
			}

		} else {

			Logger.log(3, "Generating DSA Key");
			keyAlg = new DsaParameters(DSA_PRIME_P, DSA_SUBPRIME_Q, DSA_GENERATOR_G);

			// keyBytes is only logged; the size comes from the parameters themselves.
			int keyBytes = keyAlg.getBitLength() / 8;
			Logger.log(3, "key size is " + keyBytes);
			login(password);

			try {
				media.createKeyWith(keyAlg, random, false);
			} catch (AuthException exp) {
				throw new GatewayException("media format failure", 32);
			}

		}
	}

	/** Crates user media, generates private and public keys at the user's media and self-signs using the generated private key.
	@param keySize size of keys (Integer)
	@param userId user ID normally short name (String)
	@param userName user name normally long name (String)
	@param mediaKind type of media (byte)
	@param mediaPassword the media password (String)
	@param mediaPath media path. ** may be netral in case of key diskette. (String)
	@param selfSignTheCertificate "0" stores a self-signed certificate (String)
	@param keyType type of first key {KEY_TYPE_RSA or KEY_TYPE_DSA} (byte)
	@param keyExpiration expiration of the password (String)
	@param minimumPasswordSize minimal size of password (String)
	@param passwordAttemps number of allowed tries (String)
	@return MediaKit, successful generated media;
	@throws GatewayException  if fail
	**/
	public static MediaKit createCertifiedMedia(int keySize, String userId, String userName,
						byte mediaKind, String mediaPassword, String mediaPath,
						String selfSignTheCertificate, byte keyType, String keyExpiration,
						String minimumPasswordSize, String passwordAttemps) throws GatewayException,  Exception {

		try {
			// createMedia leaves the new media logged in with a key, which getEncryptionKey and
			// getPublicKeyData need for the self-signed certificate.
			MediaKit newMedia = MediaKit.createMedia(keySize, userId, userName, mediaKind, mediaPassword, mediaPath, keyType, keyExpiration, minimumPasswordSize, passwordAttemps);

			// Only the exact string "0" requests the self-signed certificate; any other value
			// skips it.
			if (selfSignTheCertificate.equals("0")) {
				RsaCore encryptionKey = newMedia.getEncryptionKey();
				Credentials userData = newMedia.getUserInfo();
				byte[] proof = newMedia.getPublicKeyData();
				Date now = new Date();

				// The user is both subject and certifier, and the proof is the public modulus
				// bytes from getPublicKeyData; a store refusal becomes code 21.
				if (!newMedia.storeCertificate(new ArSignature("RSA", userData, userData, newMedia.getKeySizeBytes(), encryptionKey, now, proof, false))) {
					throw new GatewayException("", 21);
				}
			}
			return newMedia;
		}

		catch (IOException e) {
			throw new GatewayException("", 21);
		}
	}

	/**
	 * Cast back to short; for example, 128 bytes gives 1024 bits.
	 */
	private short getKeySizeBits() {
		return (short) (this.getKeySizeBytes() * 8);
	}

	public byte[] getCertificateBytes() throws GatewayException {

		Logger.log(2, "In GetCertificateValue");

		// Tokens return their own certificate bytes; token errors keep their text and code.
		if (mediaKind == PKCS11_MEDIA) {
			try {
				return pkcs11Media.getCertificate();
			} catch (GatewayException code) {
				throw new GatewayException(code.getErrorText(), code.getErrorCode());
			}
		}

		if (this.media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		// X509 certificates live in a side file: a mediaPath of "keys/user.key" gives
		// "keys/user.crt".
		if (this.getCertificateType() == CERT_TYPE_X509) {
			//  X509 specific code: load cert from the file beside the media file

			char[] pathChars = mediaPath.toCharArray();
			Logger.log(2, "CertChars=" + pathChars);
			String certFileName = new String(String.valueOf(pathChars, 0, mediaPath.length() - 3) + "crt");
			Logger.log(2, "CertFileName=" + certFileName);
			byte[] subArray;

			try (FileInputStream fIn = new FileInputStream(certFileName)) {

				// Only one read call is made, so the result is whatever a single read returns, at
				// most 5000 bytes; an empty file reads -1 and ends as code 30, as does a missing
				// file.
				byte[] byteBuffer = new byte[5000];
				int actRead = fIn.read(byteBuffer);
				if (actRead < 0) throw new IOException("empty x509 cert file");

				subArray = new byte[actRead];
				System.arraycopy(byteBuffer, 0, subArray, 0, actRead);
			}

			catch (IOException e) {
				throw new GatewayException("Could not find x509 cert file", 30);
			}
			return subArray;
		}

		// since this isn't a X509 we'll assume its AR Proprietary
		Certificate cert = getCertificate();
		return cert.getEncoded();

	}

	public String getCertifierId() throws GatewayException {

		Logger.log(3, "getCertifierId called");

		// Tokens give "-" as a placeholder certifier.
		if (mediaKind == PKCS11_MEDIA) {
			return "-";
		}

		if (this.media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		// For X509 the certifier name comes from the ".nam" side file; at most 50 bytes are read
		// in one call, and the text is trimmed.
		if (this.getCertificateType() == CERT_TYPE_X509) {
			//  X509 specific code: load certifier name from the file beside the media file

			char[] pathChars = mediaPath.toCharArray();
			Logger.log(2, "CertChars=" + pathChars);
			String certFileName = new String(String.valueOf(pathChars, 0, mediaPath.length() - 3) + "nam");
			Logger.log(2, "CertifierName=" + certFileName);
			byte[] subArray;

			try (FileInputStream fIn = new FileInputStream(certFileName)) {

				byte[] byteBuffer = new byte[50];
				int actRead = fIn.read(byteBuffer);
				if (actRead < 0) throw new IOException("empty certifier file");

				subArray = new byte[actRead];
				Logger.log(2, "Act SIze is =" + actRead);
				System.arraycopy(byteBuffer, 0, subArray, 0, actRead);
				String certifierName;
				certifierName = new String(subArray);
				Logger.log(2, "Retrieved CertifierName=" + certifierName.trim());

				return certifierName.trim();
			}

			catch (IOException e) {
				throw new GatewayException("Could not find certifier file name", 30);
			}
		}

		String certifierID;

		// For stored certificates the subject name of the first certificate, cast to ArSignature,
		// is used; any failure, including a certificate of another class, yields "-".
		try {
			// Retrieve certifier name from the certificate subject
			ArSignature cer = (ArSignature)getCertificate();
			return cer.getSubject().getName().trim();
		} catch (Exception e) {
			certifierID = "-";
		}
		return certifierID;

	}

	public Certificate getCertificate() throws GatewayException {

		// Reads only the first certificate in the store.
		try {
			Certificate[] certificates;

			Logger.log(3, "MediaCertificate1");
			certificates = media.listCertificates();
			Logger.log(3, "MediaCertificate2");
			if (certificates[0] == null) {
				throw new GatewayException("Media does not have a certificate", 30);
			}
			Logger.log(3, "MediaCertificate3");
			return certificates[0];
		}

		catch (Exception e) {
			// Every failure is reported as code 30, including a null media, an empty list and a
			// null first entry.
			throw new GatewayException("Media does not have a certificate", 30);
		}
	}

	public DsaPrivateKey getSignatureKey() {
		// Assumes the first stored key is a DSA private key; signData's DSA branch uses it.
		return (DsaPrivateKey)this.media.listKeys()[0];
	}

	/** Returns the DSA algorithm built from the fixed P, Q, G parameters. */
	public static DsaParameters newDsaKey() {
		return new DsaParameters(DSA_PRIME_P, DSA_SUBPRIME_Q, DSA_GENERATOR_G);
	}

	/**
	 * Returns the encoded DSA public key, dropping one leading zero byte only when it is longer
	 * than the key size.
	 */
	public byte[] getPublicKeyBytes() throws GatewayException {
		byte[] arr = getDsaKey().getEncoded();
		return stripLeadingZero(arr);
	}

	public byte[] getPublicExponent() throws GatewayException {
		// Tokens report a single zero byte instead of an exponent.
		if (mediaKind == PKCS11_MEDIA) {
			byte[] zeroExp = new byte[1];
			zeroExp[0] = (byte)0x0;
			return zeroExp;
		}

		return PUBLIC_EXPONENT_BYTES;
	}

	public String getKeyExponentString() throws GatewayException {

		// Fixed query-style strings. RSA reports the same 00010001 digits that
		// PUBLIC_EXPONENT_BYTES holds, and any non-RSA key reports exponent "01".
		if (this.getKeyType() == KEY_TYPE_RSA)
			return "KeyExpLen=4&KeyExp=00010001";
		else
			return "KeyExpLen=1&KeyExp=01";

	}

	public String getKeyTypeName() {

		if (this.getKeyType() == KEY_TYPE_RSA)
			return "RSA";
		else
			return "DSA";

	}


	public static String describeMedia(byte mediaKind, String mediaPath) throws GatewayException,  Exception {

		Logger.log(3, "PW33 - Oct 2002 version");

		// Opens with the size check but never logs in; the user details, key size and key type are
		// read straight from the store.
		MediaKit newMedia = new MediaKit(mediaKind, mediaPath, true);

		Credentials credentials = newMedia.getUserInfo();
		String certifierId;

		// A missing certificate does not fail the description; it shows as "<No Certificate>".
		try {
			certifierId = newMedia.getCertifierId();
		} catch (GatewayException e) {
			certifierId = "<No Certificate>";
		}

		return (" User ID    : " + credentials.getName() +
				"\n User Name  : " + credentials.getSubject() +
				"\n Key Size   : " + newMedia.getKeySizeBits() +
				"\n Cert. ID   : " + certifierId +
				"\n Media Type : " + newMedia.getMediaKindName() +
				"\n Key Type   : " + newMedia.getKeyTypeName());
	}

	/** Returns the type of the current media */
	public byte getMediaKind() {
		Logger.log(3, "getMediaKind called");
		return mediaKind;
	}

	/** Returns the description of the current media kind */
	public String getMediaKindName() {

		if (getMediaKind() == USER_PASSWORD_MEDIA)
			return USER_PASSWORD_LABEL;
		else if (getMediaKind() == ANONYMOUS_MEDIA)
			return ANONYMOUS_MEDIA_LABEL;
		else if (getMediaKind() == SOFTWARE_MEDIA)
			return SOFTWARE_MEDIA_LABEL;
		else if (getMediaKind() == KEY_DISKETTE_MEDIA)
			return KEY_DISKETTE_LABEL;
		else if (getMediaKind() == READ_ONLY_MEDIA)
			return READ_ONLY_LABEL;
		else if (getMediaKind() == PKCS11_MEDIA)
			return PKCS11_MEDIA_LABEL;
		else
			return "";
	}

	/** Returns the public key of the selected user as a stream, skipping a leading zero byte.
	**/
	private ByteArrayInputStream openKeyStream() throws GatewayException {
		// Tokens yield two zero bytes, which getPublicKeyHex turns into "0000".
		if (mediaKind == PKCS11_MEDIA) {
			byte zeroKey[] = new byte[2];
			zeroKey[0] = (byte)0x0;
			zeroKey[1] = (byte)0x0;
			return new ByteArrayInputStream(zeroKey, 0,	zeroKey.length);
		}

		byte[] arr;

		// make sure the media is still logged on
		if (this.media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		if (this.getKeyType() == KEY_TYPE_RSA)
			arr = this.getPublicKeyData();
		else
			arr = this.getPublicKeyBytes();

		// Skips one more leading zero byte. With offset 1 and length arr.length,
		// ByteArrayInputStream stops at the array end, so exactly arr.length - 1 bytes are read.
		return new ByteArrayInputStream(arr, ((arr[0] == 0) ? 1 : 0), arr.length);
	}

	public String getPublicKeyHex() throws GatewayException {
		return streamToHex(openKeyStream());
	}

	/**
	 * Returns the RSA modulus bytes of the first stored key, or two zero bytes for a token;
	 * createCertifiedMedia uses it as the self-signed proof.
	 */
	public byte[] getPublicKeyData() throws GatewayException {

		byte[] arr;

		if (mediaKind == PKCS11_MEDIA) {
			byte zeroKey[] = new byte[2];
			zeroKey[0] = (byte)0x0;
			zeroKey[1] = (byte)0x0;
			return zeroKey;
		}

		// get the (encoded) public key
		RsaCore key = this.getEncryptionKey();
		arr = key.getModulusBytes();

		// skip the leading zero if the encoded key is longer than the key
		return this.stripLeadingZero(arr);
	}


	/**
	 * Returns the credential name (the user ID in describeMedia); tokens give "-".
	 */
	public String getUserId() throws GatewayException {

		if (mediaKind == PKCS11_MEDIA) {
			return "-";
		}

		if (this.media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		Credentials userData = media.getCredentials();
		return (userData.getName());
	}

	/**
	 * Tokens get empty credentials. For stores the credentials come straight from the media, and
	 * putCertificate renames the certifier copy it gets here.
	 */
	public Credentials getUserInfo() throws GatewayException {
		if (mediaKind == PKCS11_MEDIA) {
			return new Credentials("", "");
		}

		if (this.media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		return media.getCredentials();
	}

	/**
	 * Returns the credential subject (the long user name in describeMedia); tokens give "-".
	 */
	public String getUserName() throws GatewayException {
		if (mediaKind == PKCS11_MEDIA) {
			return "-";
		}

		if (this.media == null) {

			throw new GatewayException("Media is not logged",  23);
		}

		Credentials userData = media.getCredentials();
		return (userData.getSubject());
	}

	/**
	 * Uppercase hex of getCertificateBytes, so an X509 certificate is read from its side file.
	 */
	public String getCertificateHex() throws GatewayException {
		byte[] buffer;

		buffer = getCertificateBytes();
		return streamToHex(new ByteArrayInputStream(buffer, 0, buffer.length));
	}

	/** Login to media.
	@param password the current password used for login (String)
	**/
	public void login(String password) throws GatewayException {

		// Token login errors of any kind become code 41.
		if (mediaKind == PKCS11_MEDIA) {
			try {
				pkcs11Media.login(password);
			} catch (GatewayException code) {
				throw new GatewayException("General Error on Login to Media", 41);
			}
			return;
		}

		// An empty password is rejected with code 28 for every non-token kind, including anonymous
		// and user/password.
		if (password.length() == 0) {

			throw new GatewayException("Wrong Password Error on Login to Media", 28);
		}

		// The anonymous and user/password kinds accept any non-empty password without a check.
		if (mediaKind != ANONYMOUS_MEDIA && mediaKind != USER_PASSWORD_MEDIA) {

			// 0 means success; other values are media login errors
			int returnValue = media.getIndexOf(password);

			if (returnValue != 0) {

				if (returnValue == 1) {
					throw new GatewayException("General Error on Login to Media", 41);
				}

				else
					if (returnValue == 3) {

						throw new GatewayException("Media Locked Error on Login to Media", 42);
				}

				else
					if (returnValue == 4) {

						throw new GatewayException("Wrong Password Error on Login to Media", 28);
				}

				else
					if (returnValue == 2) {

						throw new GatewayException("Password Expiration Error on Login to Media",
							43);
				}

				else {

					throw new GatewayException("General Error on Login to Media", 41);
				}
			}
		}
	}

	/** Logout from media.
	After login to media use this method to return to the same state as before.
	**/
	public void logout() {

		if (mediaKind == PKCS11_MEDIA) {
			try {
				// Token logout errors are ignored, so logout itself never throws for a token.
				pkcs11Media.logout();
			}   catch (Exception exp) {
				// ignored
			}
			return;
		}

		if (mediaKind == ANONYMOUS_MEDIA || mediaKind == USER_PASSWORD_MEDIA) {

			// For the kinds without a store, logging out just clears the remembered password.
			password = "";
		}
		else {
			// A failed store logout is only logged, not thrown.
			if (media.logout() == false) {
				Logger.log(3, "Error in logout the media ");
			}

		}

	}

	/**
	 * Reads a file of Java-serialized objects in the order BigInteger, BigInteger, BigInteger,
	 * String, and accepts only when the String equals newPassword exactly.
	 */
	private void verifyPassword(String newPassword, String filePath) throws GatewayException {
		FileInputStream fis = null;
		BigInteger mediaN = null;
		BigInteger mediaD = null;
		BigInteger mediaP = null;
		BigInteger mediaQ = null;

		String mediaPass = null;

		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
		}

		catch (FileNotFoundException e) {
			// Codes used: a missing file gives 22, an unknown class gives 20, an I/O error gives a
			// GatewayException with no arguments, and a mismatch gives 24.
			throw new GatewayException("Media is not found", 22);
		}

		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			mediaN = (BigInteger) ois.readObject();
			mediaD = (BigInteger) ois.readObject();
			mediaP = (BigInteger) ois.readObject();
			mediaPass = (String) ois.readObject();
			fis.close();
		}

		catch (IOException e) {
			throw new GatewayException();
		}

		catch (ClassNotFoundException e) {
			throw new GatewayException("", 20);
		}

		if (mediaPass == null || !mediaPass.equals(newPassword)) {
			throw new GatewayException("Password is incorrect", 24);
		}
	}


	public boolean personalizeMedia(Credentials data, String newSecondary) throws GatewayException {

		// Only store-backed kinds store credentials; the method returns true or throws.
		if (mediaKind != ANONYMOUS_MEDIA && mediaKind != USER_PASSWORD_MEDIA && mediaKind != PKCS11_MEDIA) {

			try {
				boolean isValid = media.setCredentialsPassword(data, newSecondary);

				// A false result from the store means the password broke the length policy set by
				// setMediaParams, reported as code 44.
				if (!isValid) {
					throw new GatewayException("error with password length", 44);
				}

			} catch (AuthException exp) {
				throw new GatewayException("media personalaize failure",  32);
			}
			return true;
		}
		return true;
	}


	/** Stores user certificate in media. The method will store the certificate only without checking..
	@param certName  the certificate name defines ant certificate (String)
	@param newCert the user certificate in encoded hex string.
	@param certType type of certificate{CERT_TYPE_DSA_PROPRIETARY , CERT_TYPE_RSA_PROPRIETARY, CERT_TYPE_X509} (byte).
	@return nothing
	@throws GatewayException if fail
	**/

	public void putCertificate(String certName, String newCert, byte certType) throws GatewayException,  Exception {
		boolean isValid;

		// X509 stores a placeholder certificate in the store: the user is certifier data renamed
		// to certName, the proof is zero-filled and one key size long, and the final flag is true.
		// The real certificate bytes go to the ".crt" side file read by getCertificateBytes.
		if (certType == CERT_TYPE_X509) {
			RsaCore encryptionKey = getEncryptionKey();
			Credentials userData = getUserInfo();
			Credentials certifierData = getUserInfo();
			byte[] certBytes = new byte[newCert.length() / 2];
			byte[] proof = new byte[this.getKeyBytes()];

			Date now = new Date();
			Logger.log(3, "in putcertificate: X509 type");
			certifierData.setName(certName);
			isValid = storeCertificate(new ArSignature("RSA", userData, certifierData, this.getKeySizeBytes(), encryptionKey, now, proof, true));

			//------------------------
			// Save CERT to file
			//------------------------
			MediaKit.hexToBytes(newCert, certBytes);

			char[] pathChars = mediaPath.toCharArray();
			Logger.log(2, "CertChars=" + pathChars);
			String certFileName = new String(String.valueOf(pathChars, 0, mediaPath.length() - 3) + "crt");
			Logger.log(2, "CertFileName=" + certFileName);

			// The side file is written before isValid is tested below, so it is created even when
			// the store refused the placeholder.
			FileOutputStream fsos = new FileOutputStream(certFileName);
			fsos.write(certBytes);
			fsos.close();

		}

		else if (certType == CERT_TYPE_RSA_BY_DSA || certType == CERT_TYPE_RSA_PROPRIETARY) {
			// Both RSA certificate types store the decoded hex as the proof, with algorithm label
			// "DSA" for CERT_TYPE_RSA_BY_DSA and "RSA" for CERT_TYPE_RSA_PROPRIETARY.
			RsaCore encryptionKey = getEncryptionKey();
			Credentials userData = getUserInfo();
			Credentials certifierData = getUserInfo();
			byte[] proof = new byte[newCert.length() / 2];
			Date now = new Date();

			certifierData.setName(certName);
			MediaKit.hexToBytes(newCert, proof);

			isValid = storeCertificate(new ArSignature(certType == CERT_TYPE_RSA_BY_DSA ? "DSA" : "RSA", userData, certifierData, this.getKeySizeBytes(), encryptionKey, now, proof, false));
		}

		else {
			// Every other type lands here, including DSA_PROPRIETARY, DSA_BY_RSA and unknown
			// values; it needs a DSA public key first, and the label is "RSA" only for
			// CERT_TYPE_DSA_BY_RSA.
			DsaPublicKey dsaKey = getDsaKey();
			Credentials userData = getUserInfo();
			Credentials certifierData = getUserInfo();
			byte[] proof = new byte[newCert.length() / 2];
			Date now = new Date();

			certifierData.setName(certName);
			MediaKit.hexToBytes(newCert, proof);

			isValid = storeCertificate(new ArSignature(certType == CERT_TYPE_DSA_BY_RSA ? "RSA" : "DSA", userData, certifierData, this.getKeySizeBytes(), dsaKey, now, proof, false));

		}

		// A store refusal in any branch becomes code 21 with an empty message.
		if (!isValid) {
			throw new GatewayException("", 21);
		}
	}


	/** Decrypts a byte array with the media's private key and validates its MD5 digest.
	@param cryptedArray the encrypted data (byte[]).
	@param fromIndex offset of the encrypted block (int).
	@param length length of the plain data (int).
	@return byte[] - the decrypted block.
	@throws GatewayException if fail
	**/

	public byte[] rsaDecrypt(byte[] cryptedArray, int fromIndex, int length) throws GatewayException {
		byte[] plain;
		// length is the plain data size, and one zero byte plus that data must fit in a key-size
		// block, otherwise code 19.
		short keyLength = this.getKeySizeBytes();
		int spaceRequired;


		if (length + 1 > keyLength) {

		  throw new GatewayException("key size is to small", 19);
		}

		// The number of digest bytes checked is min(16, keyLength - 1 - length). With a 128-byte
		// key and 16 data bytes that gives 16: the MD5 of bytes 0..111 must equal bytes 112..127.
		// With a 20-byte key and 10 data bytes it gives 9: the first 9 MD5 bytes of bytes 0..10
		// must equal bytes 11..19.
		if (1 + length + HASH_BYTES < keyLength) {
			 spaceRequired = HASH_BYTES;
		   }
		else {
			spaceRequired = keyLength - 1 - length;
		}

		// use the private key of this media to decrypt the pass phrase
		plain = processData(cryptedArray, fromIndex, keyLength);

		// validate the decrypted data - the first byte should be a zero
		if (plain[0] != 0) {

		  throw new GatewayException("rRSADecrypt : Decrypt Failed", 19);
		}

		/* security check - validate the MD5 digest */

		// create a digest object
		Digest mdp =  new Md5Digest();



		// calculate a digest for the received data (exclusive of the plain data at the end)
		mdp.update(plain, 0, keyLength - spaceRequired);

		// check if the received text matches the digest'ed received text
		if (!ByteUtils.regionEquals(mdp.doFinal(), 0, plain, keyLength - spaceRequired, spaceRequired)) {
			throw new GatewayException("rRSADecrypt : Decrypt Failed MD5", 19);
		}

		// Returns the whole key-size block, with the data starting at index 1; callers slice out
		// the bytes they need.
		return plain;
	}


	/** Encrypts a byte array using RSA algorithm and media key
	@param mediaKey byte array represent the encryption key. (byte[])
	@param length length of the data (int)
	@return byte[] - encrypted data.
	@throws GatewayException if fail
	**/
	public byte[] encryptWithKey(byte[] mediaKey, int length) throws GatewayException {

		CpkCertificate cert;
		byte[] encrypted;

		// The certificate is built from this media, and its padEncrypt performs the padding and
		// encryption of the first length bytes of mediaKey.
		cert = CpkCertificate.readFrom(this);
		encrypted = cert.padEncrypt(mediaKey, length);

		return encrypted;

	}

	public boolean storeCertificate(Certificate cert) throws GatewayException {
		try {
			// The kinds without a store report success without storing anything.
			if (mediaKind == ANONYMOUS_MEDIA || mediaKind == USER_PASSWORD_MEDIA) {
				return true;
			}
			else {
				return media.storeCertificate(cert);

			}
		}

		catch (AuthException e) {
			// Store authorisation failures become code 32.
			throw new GatewayException("faild to store certificate to media", 32);
		}
	}

}
