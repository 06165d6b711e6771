package crypto.core;

/**
 * sign takes a finished digest, not the raw data; Signer does the hashing.
 */
public interface SignatureScheme
{
	/**
	 * Signs a digest with the key of this signature scheme.
	 *
	 * @param bytes an array containing the digest.
	 * @param off the offset in <code>bytes</code> where the
	 * digest begins.
	 * @param len the number of bytes in <code>bytes</code> that
	 * contain the digest.
	 *
	 * @return the signature.
	 *
	 * @see VerifyKey#getEncoded()
	 */
	VerifyKey sign (byte[] bytes, int off, int len);

	/**
	 * Signs a digest with the key of this signature scheme.
	 *
	 * @param bytes an array containing the digest.
	 *
	 * @return the signature.
	 *
	 * @see VerifyKey#getEncoded()
	 */
	VerifyKey sign (byte[] bytes);

	/**
	 * Returns a new verifier object implementing this scheme.
	 */
	SignatureVerifier getVerifier();
}
