package crypto.core;

public interface SignatureScheme
{
	/**
	 * Turns an algorithm-specific byte encoding into a key
	 * useable by this signature scheme.  The range provided
	 * must contain a byte encoding of a type supported by this
	 * signature algorithm.
	 *
	 * @param bytes an array containing the byte encoding.
	 * @param off the offset in <code>bytes</code> where the
	 * byte-encoded key begins.
	 * @param len the number of bytes in <code>bytes</code> that
	 * contain the byte-encoded key.
	 *
	 * @return a valid verifier key.
	 *
	 * @see VerifyKey#getEncoded()
	 */
	VerifyKey decodeKeyRange (byte[] bytes, int off, int len);

	/**
	 * Turns an algorithm-specific byte encoding into a key
	 * useable by this signature scheme.
	 *
	 * @param bytes an array containing the byte encoding.
	 *
	 * @return a valid verifier key.
	 *
	 * @see VerifyKey#getEncoded()
	 */
	VerifyKey decodeKey (byte[] bytes);

	/**
	 * Returns a new verifier object implementing this scheme.
	 */
	SignatureVerifier getVerifier();
}
