package crypto.hash;

/**
 * Base of the message digests. A subclass hashes through updateByte and updateBytes, and
 * digest(byte[],int) writes the result and resets.
 */
public abstract class Digest implements Cloneable {

    public abstract void updateByte(byte input);

    public abstract void updateBytes(byte[] input, int offset, int length);

    public abstract void digest(byte[] outbuf, int offset);

    public abstract int getDigestLength();

    public abstract void reset();

    /**
     * The update overloads only forward to the abstract methods.
     */
    public void update(byte input) {
        updateByte(input);
    }

    public void update(byte[] input) {
        // A null array throws here.
        updateBytes(input, 0, input.length);
    }

    public void update(byte[] input, int offset, int length) {
        updateBytes(input, offset, length);
    }

    // Returns the digest of the input so far and resets.
    public byte[] digest() {
        // Sized by getDigestLength, so a subclass's digest(byte[],int) must write exactly that
        // many bytes.
        byte[] result = new byte[getDigestLength()];
        digest(result, 0);
        return result;
    }

    // Adds the data, then returns the digest and resets.
    public byte[] digest(byte[] data) {
        update(data);
        return digest();
    }

    /**
     * doFinal and finish are aliases of digest().
     */
    public byte[] doFinal() {
        return digest();
    }

    public byte[] finish() {
        return digest();
    }
}
