/*
 * Feeds data into a digest and, on verify, passes the finished digest with a key to a
 * SignatureVerifier; the constructor resets the digest so verification covers only later updates.
 */
package crypto.core;

import crypto.hash.Digest;

public final class VerifierContext
{
	protected SignatureVerifier verifier;
	protected Digest digest;

	public VerifierContext (SignatureVerifier v, Digest d) {
		this.verifier = v;
		this.digest = d;

		reset();
	}

	public SignatureVerifier getVerifier() {
		return verifier;
	}

	public Digest getDigest() {
		return digest;
	}

	public void reset() {
		digest.reset();
	}

	public void update (byte b) {
		digest.update (b);
	}

	public void update (byte[] b) {
		digest.update (b);
	}

	public void update (byte[] b, int offset, int length) {
		digest.update (b, offset, length);
	}

	public boolean verify (VerifyKey key)
		throws SignatureKeyException
	{
		return verifier.verify (digest.finish(), key);
	}

	public boolean updateAndVerify (byte[] b, VerifyKey key)
		throws SignatureKeyException
	{
		digest.update (b);
		// The digest includes b and everything updated before it since the last reset.
		return verifier.verify (digest.finish(), key);
	}
}
