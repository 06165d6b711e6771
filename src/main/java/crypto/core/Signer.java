package crypto.core;

import crypto.hash.Digest;

/**
 * Pairs a signature scheme with a digest; the finished digest
 * is signed by the scheme.
 */
public final class Signer
{
    protected SignatureScheme scheme;
    protected Digest digest;

    /**
     * Creates a signer with the given scheme and digest, and resets the digest.
     */
    public Signer (SignatureScheme s, Digest d) {
        this.scheme = s;
        this.digest = d;

        // Resetting discards any state the given digest already had.
        reset();
    }

    /**
     * Returns the digest of this signer.
     */
    public Digest getDigest() {
        return digest;
    }

    /**
     * Returns the scheme of this signer.
     */
    public SignatureScheme getScheme() {
        return scheme;
    }

    /**
     * Resets this Signer's digest.
     */
    public void reset() {
        digest.reset();
    }

    /**
     * Signs the digest of all data input so far using the scheme.
     */
    public VerifyKey sign() {
        // Signs everything fed since the last reset.
        return scheme.sign (digest.finish());
    }

    /**
     * Adds b as the last input, then signs, like update(b) followed by sign().
     */
    public VerifyKey updateAndSign (byte[] b) {
        digest.update (b);
        return scheme.sign (digest.finish());
    }

    /**
     * Updates the signer's digest with a byte.
     * @param b a byte.
     */
    public void update (byte b) {
        digest.update (b);
    }

    /**
     * Updates the signer's digest with a byte array.
     * @param b a byte array.
     */
    public void update (byte[] b) {
        digest.update (b);
    }

    /**
     * Updates the signer's digest with a byte array.
     * @param b a byte array.
     * @param off an offset in <code>b</code>.
     * @param len the number of bytes to use in <code>b</code>
     * from <code>off</code>.
     */
    public void update (byte[] b, int off, int len) {
        digest.update (b, off, len);
    }
}
