/*
 * Checks a signature, whole or as an offset range, against a VerifyKey.
 */
package crypto.core;

public interface SignatureVerifier
{
	boolean verify (byte[] signature, VerifyKey key)
		throws SignatureKeyException;

	boolean verify (byte[] signature, int off, int len, VerifyKey key)
		throws SignatureKeyException;
}
