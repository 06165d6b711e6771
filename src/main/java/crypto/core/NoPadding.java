package crypto.core;

/**
 * Padding implementation that adds no padding; the data
 * must be empty or fill a whole block.
 */
public class NoPadding extends PaddingScheme
{
    /** Singleton instance */
    protected static NoPadding instance;

    /**
     * Constructs a new NoPadding instance.
     */
    protected NoPadding() {}

    /**
     * Returns a NoPadding instance.
     * @return A no-padding instance.
     */
    public static NoPadding getInstance() {
        // Created on first use; later calls return the same shared instance.
        if (instance == null) {
            instance = new NoPadding();
        }
        return instance;
    }

    /**
     * Always returns 0, since no padding is used.
     * @param in a byte array.
     * @param inOff the index in the array to start checking.
     * @param len the number of bytes to verify as padding.
     * @return the number of padding bytes of <code>in</code>
     * starting at <code>inOff</code>.
     */
    public int padCount (byte[] in, int inOff, int len) {
        // Reporting no padding means PaddedBlockCipher never holds back decrypted bytes.
        return 0;
    }

    /**
     * Returns 0, since no padding is required.
     *
     * @param inOut a byte array.
     * @param inOff the offset of the data to be padded.
     * @param len the number of bytes of content within <code>inOut</code>.
     * @param blockSize the total size of the block to be padded.
     * @return the number of bytes of padding added.
     * @throws BadPaddingException if <code>len</code> is neither 0 nor a whole block.
     */
    public int addPadding (byte[] inOut, int inOff, int len, int blockSize)
        throws BadPaddingException
    {
        // Returning 0 tells PaddedBlockCipher.doFinal there is no final block; e.g. 5 leftover
        // bytes of an 8-byte block throw BadPaddingException(5).
        if (len == 0 || len == blockSize) return 0;
        throw new BadPaddingException (len);
    }

    /**
     * Returns 0, since no padding is required.
     * @param inOut a byte array.
     * @param inOff the offset of the data to be padded.
     * @param len the number of bytes of content within <code>inOut</code>.
     * @param blockSize the total size of the block to be padded.
     * @return the number of bytes of padding removed.
     * @throws BadPaddingException if <code>len</code> is neither 0 nor a whole block.
     */
    public int removePadding (byte[] inOut, int inOff, int len, int blockSize)
        throws BadPaddingException
    {
        // With this scheme nothing is held back, so len is normally 0 and the result is empty.
        if (len == 0 || len == blockSize) return 0;
        throw new BadPaddingException (len);
    }
}
