/*
 * File-based media that supports availability checks and password authentication, but rejects key,
 * certificate, credential, policy and login changes with AuthException. The constructor binds the
 * configuration to the resolved file path, loads the policy and primary key, and generates the
 * cache key. isAvailable requires the file and a non-negative status byte. authenticate builds on
 * that, checks initialization and readiness, verifies the uppercased password once and marks the
 * media logged in.
 */
package app.license.keys;

import crypto.core.Algorithm;
import crypto.core.Algorithmic;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

/**
 * Media backed by one file. Almost every write and login method throws
 * AuthException(ErrorMessages.notImplemented).
 */
public class FileMedia extends SecureStore {
	private static final String READ_ONLY_FLAG = "AR_SOFTWARE_READ_ONLY_MEDIA";
	private static final int DEFAULT_KIND = 1;

	public FileMedia(String keyMedia) throws Exception {
		this(keyMedia,0);
	}
	
	/**
	 * A null or empty path throws IllegalArgumentException. The config, policy and primary key are
	 * set up before the existence check, so a missing file throws FileNotFoundException only after
	 * those calls. The cache key is generated only for an existing file.
	 */
	public FileMedia(String keyMedia, int kind) throws Exception {
		super();
		if ((keyMedia==null)||(keyMedia.compareTo("")==0)) 
			throw new IllegalArgumentException();
		File f = new File(keyMedia);
		String s = resolvePath(f);
		mediaConfig = new KeyMedia(s,READ_ONLY_FLAG,KIND_PRIMARY);
		policy = getPolicy();
		primaryKey = getKey(1);
		if (!f.exists()) throw new FileNotFoundException();
		generateCacheKey();
	}
	
	public boolean importKeyOf(int scope, SecretKey key) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);		
	}
	
	public boolean createKey(Credentials aux) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}
	public Algorithmic createKeyWith(Algorithm algo, Random random, boolean cacheable) throws AuthException{
		throw new AuthException(ErrorMessages.notImplemented);
	}
	public boolean storeCertificate(Certificate c) throws AuthException{
		throw new AuthException(ErrorMessages.notImplemented);
	}
	public boolean loginWithKeyOf( int scope, String uName, Password key ) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}
	
	public boolean loginWithKeysOf( int scope, Password key1, Password key2 ) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}
	
	public boolean addCertificate(Certificate c) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}
	
	public boolean setCredentialsKey(Credentials c, Password k) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}
	public boolean removeKey(Algorithmic key) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}
	public boolean loginWithPasswordOf( int scope, String userName, String toBeChecked ) throws AuthException{
		throw new AuthException(ErrorMessages.notImplemented);
	}
	public boolean setCredentialsPassword(Credentials c, String password) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}

	public boolean setPolicy(PasswordPolicy policy) throws AuthException {
		throw new AuthException(ErrorMessages.notImplemented);
	}
	
	/**
	 * The existence check throws into its own catch, so a missing file, or any error building the
	 * File, gives false before the status byte is read.
	 */
	public boolean isAvailable() {
		try{
			File f = new File(mediaConfig.path);
			if (!f.exists())
				throw new FileNotFoundException("File "+mediaConfig.path+" not found");
		}catch (Exception e) {
				return false;
			} 
		// A negative status byte counts as unavailable; zero and above count as available.
		byte stat = readStatusByte(); 
		if( stat < 0 ) 
			return false; 
		else return true; 
	}
	
	public boolean authenticate( int scope, String toBeChecked ){
		if (!isAvailable()) return false;
		if (!isInitialized()) return false;
		if (!isReady()) return false;
		// An active login returns true without looking at toBeChecked.
		if (checkLoggedIn()) return true;
		SecretKey k = getSecondaryKey();
		// A null toBeChecked throws NullPointerException here.
		byte[] data =  toBeChecked.getBytes();
		if( !verifyWithRetry( toUpperLetters( data ), k ) )  return false;
		else {
			if (isKeyExpired(k)) return false;
			// On success the raw bytes, not the uppercased ones, are encrypted and cached. enabled
			// is also set, and checkLoggedIn reads it through checkState(1).
			cachedPayload = encryptPayload(data);
			enabled  = true;
		}
		return true;
	}
	
	protected boolean verifyWithRetry(byte[] data, SecretKey k ){
		// With the count set to 1, the loop calls verifyRecord once and returns its result.
		retryCount=1;
		while (retryCount > 0)
			if (verifyRecord(data)) return true; else retryCount--;
		return false;
	}	
	
}
