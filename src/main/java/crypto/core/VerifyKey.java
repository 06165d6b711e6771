/*
 * Verification key that checks a signature by handing itself to a verifier.
 */
package crypto.core;

public abstract class VerifyKey
{
	public boolean verify
		(byte[] sig, SignatureVerifier sv) throws SignatureKeyException
	{
		return sv.verify (sig, this);
	}

	public abstract byte[] getEncoded();
}
