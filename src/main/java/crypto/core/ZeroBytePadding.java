package crypto.core;

/**
 * Zero padding implementation.  This scheme fills the rest of the
 * last block with zeros.
 */
public final class ZeroBytePadding extends PaddingScheme
{
    /** Singleton instance */
    protected static ZeroBytePadding instance;

    /**
     * Constructs a new zero padding instance.
     */
    protected ZeroBytePadding() {}

    /**
     * Returns a zero padding instance.
     */
    public static ZeroBytePadding getInstance() {
        // Created on first use; later calls return the same shared instance.
        if (instance == null) {
            instance = new ZeroBytePadding();
        }
        return instance;
    }

    /**
     * Get the number of padding bytes present in the given input.
     * @param in a byte array.
     * @param inOff the index in the array to start checking.
     * @param len the number of bytes to verify as padding.
     * @return <code>len</code>.
     */
    public int padCount (byte[] in, int inOff, int len) {
        // Counts every byte as possible padding, so PaddedBlockCipher holds back each whole
        // decrypted final block until more input or doFinal.
        return len;
    }

    /**
     * Add padding to the given byte array.
     * @param inOut a byte array.
     * @param inOff the offset of the data to be padded.
     * @param len the number of bytes of content within <code>inOut</code>.
     * @param blockSize the total size of the block to be padded.
     * @return <code>len</code>.
     */
    public int addPadding (byte[] inOut, int inOff,
                           int len, int blockSize) {
        // Zero-fills from len up to blockSize; a full block writes nothing.
        for (int i = len; i < blockSize; i++) {
            inOut[inOff + i] = 0;
        }

        // Returns len, not the bytes added; e.g. len 5 of 8 writes 3 zeros and returns 5. Only
        // empty input returns 0, which doFinal takes as no final block.
        return len;
    }

    /**
     * Remove any padding information present in the given byte array.
     * @param inOut a byte array.
     * @param inOff the offset of the data to be padded.
     * @param len the number of bytes of content within <code>inOut</code>.
     * @param blockSize the total size of the block to be padded.
     * @return the number of bytes of padding removed.
     */
    public int removePadding (byte[] inOut, int inOff,
                              int len, int blockSize) {
        // Nothing is stripped, so the zero fill stays in the decrypted output.
        return 0;
    }
}
