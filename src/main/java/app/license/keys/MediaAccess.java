/*
 * Abstract base for key media. It holds the configuration, the enabled, secure and cached state
 * flags, the credentials, the password policy and the keys, and declares the operations a concrete
 * media must provide. Most concrete methods here forward to a scoped abstract method with scope 1,
 * such as logout to logoutOf(1) and importKey to importKeyOf(1). State checks go through
 * checkState, which picks a flag by number and hands it to refreshState, which confirms
 * availability and lock status and logs out when the media is gone or locked.
 */
package app.license.keys;

import crypto.core.Algorithm;
import crypto.core.Algorithmic;

import java.util.Random;

public abstract class MediaAccess {
	static public final int KIND_PRIMARY = 1;
	static public final int KIND_SECONDARY = 2;
	static public final int KIND_TERTIARY = 3;
	static public final int KIND_QUATERNARY = 4;
	
	static public final int SCOPE_PRIMARY = 1;
	static public final int SCOPE_SECONDARY = 2;
	static public final int SCOPE_TERTIARY = 3;
		
	static public final String RANDOM_ALGORITHM = "Random"; 
	static public final String SECURE_RANDOM_ALGORITHM = "SecureRandom";
	
	protected KeyMedia mediaConfig;
	
	protected boolean enabled;
	protected boolean secure;
	protected boolean cached;
	
	protected Credentials credentials;
	
	protected PasswordPolicy policy;
	protected SecretKey primaryKey;
	protected SecretKey secondaryKey;
	protected SecretKey tertiaryKey;
	
	public abstract Certificate[] findCertificates(String type);
	public abstract Certificate[] listCertificates();
	
	public abstract Algorithmic[] findKeys(String type); 
	public abstract Algorithmic[] listKeys();
	
	public abstract boolean addCertificate(Certificate c) throws AuthException;
	public abstract boolean storeCertificate(Certificate c) throws AuthException;
	
	public abstract boolean loginWithPasswordOf( int scope, String userName, String password ) throws AuthException;
	public abstract boolean loginWithKeyOf( int scope, String userName, Password key ) throws AuthException;
	public abstract boolean loginWithKeysOf( int scope, Password key1, Password key2 ) throws AuthException;
	
	public abstract boolean authenticate( int scope, String password );
	public abstract boolean authenticateWith( int scope, Password password );
	public abstract boolean isReady();
	public abstract boolean isAvailable();
	
	public abstract int resolveIndex(int scope, String userName) ;
		
	public int getIndexOf(String userName) {return resolveIndex( SCOPE_PRIMARY, userName );	}	
	public abstract boolean isLocked();
	public boolean checkPassword(Password key){ return authenticateWith(1,key); }
	public boolean isEnabledFor(String userName){ return authenticate( SCOPE_PRIMARY, userName ); }

	public SecretKey getPrimaryKey(){ return getKey(1); }
	/**
	 * The secondary key comes from loadKey(1), while getPrimaryKey uses getKey(1).
	 */
	public SecretKey getSecondaryKey(){ return loadKey(1); }
	public abstract SecretKey getKey(int scope);
	public abstract SecretKey loadKey(int scope);
	public boolean importKey(SecretKey key) throws AuthException{ return importKeyOf(1,key); }
	public abstract boolean importKeyOf(int scope,SecretKey key) throws AuthException;
	public boolean logout() { return logoutOf(1); }
	public abstract boolean logoutOf(int scope);
	
	public abstract PasswordPolicy getPolicy();
	/**
	 * Builds a new policy field by field from the stored one; a null policy throws
	 * NullPointerException.
	 */
	public PasswordPolicy copyPolicy(){ return new PasswordPolicy(policy.enforced,policy.version,policy.rsaKeyCount,
		policy.dsaKeyCount,policy.entryCount,policy.mode,policy.policySize,policy.certificateCount,policy.encrypted,
		policy.signed); }

	public abstract Credentials getCredentials();
	/**
	 * Sends the stored policy back through setPolicy; FileMedia's setPolicy always throws
	 * AuthException.
	 */
	public boolean applyPolicy() throws AuthException { return setPolicy(policy); }
	public abstract boolean setPolicy(PasswordPolicy policy) throws AuthException;
	/**
	 * Returns a new KeyMedia object built from the stored path, label and kind.
	 */
	public KeyMedia getMediaConfig(){ return new KeyMedia(mediaConfig.path,mediaConfig.label,mediaConfig.kind ); }
	/**
	 * Returns true only when flag is set and the media is available and not locked. Otherwise it
	 * calls logout() only for its side effects and returns false.
	 */
	public boolean refreshState(boolean flag) {  
		if (flag) {
			if ((isAvailable())&&(!isLocked())) return true;
			logout();
			return false;
		}
		return false;
	}


	public boolean loginWithPassword( String userName, String password ) throws AuthException { 
			return loginWithPasswordOf( 1, userName, password );
	}
	
	public boolean loginWithKey( String userName, Password key ) throws AuthException { 
		return loginWithKeyOf( 1, userName, key );
	}
		
	public boolean loginWithKeys( Password key1, Password key2 ) throws AuthException {
		return loginWithKeysOf( 1, key1,key2 );
	}
	
	public boolean checkLoggedIn() { return checkState( 1 );	}
	/**
	 * 1 checks enabled, 2 checks secure and 3 checks cached; any other number returns false. A set
	 * flag on media that has become unavailable or locked triggers logout() and returns false.
	 */
	public boolean checkState(int state) {
		switch (state){
			case(1):{ return refreshState(enabled); }
			case(2):{ return refreshState(secure); }
			case(3):{ return refreshState(cached); }
			default :return false;
		}	
	}
		
	public abstract boolean setCredentialsPassword(Credentials aux, String password) throws AuthException;
	public abstract boolean setCredentialsKey(Credentials aux, Password key) throws AuthException;

	public abstract boolean createKey(Credentials aux) throws AuthException;
	/**
	 * Uses the SECURE_RANDOM_ALGORITHM source and asks for a key that is not cacheable.
	 */
	public Algorithmic createKey(Algorithm algo)  throws AuthException {	return createKeyWith(algo,getRandomFor(SECURE_RANDOM_ALGORITHM),false);	}
	
	public abstract boolean removeKey(Algorithmic key) throws AuthException;
	public abstract boolean isInitialized();
	public abstract int getKeyCount();
	
	public abstract Algorithmic createKeyWith(Algorithm algo, Random random, boolean cacheable) throws AuthException;
	
	/**
	 * Uses the plain RANDOM_ALGORITHM source, unlike createKey, which uses
	 * SECURE_RANDOM_ALGORITHM.
	 */
	public Random getRandom(){ return getRandomFor(RANDOM_ALGORITHM); }
	public abstract Random getRandomFor(String type);
	
	
}
