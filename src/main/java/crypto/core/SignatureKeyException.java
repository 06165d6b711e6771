/*
 * Reports a key unable to verify; the message uses key's runtime class, so key must be non-null.
 */
package crypto.core;

public class SignatureKeyException extends Exception
{
	protected String keyType;
	protected VerifyKey key;

	public SignatureKeyException (String type, VerifyKey key) {
		super (type + " key cannot verify signatures of type " +
			key.getClass().toString());

		this.keyType = type;
		this.key = key;
	}
}
