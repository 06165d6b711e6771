package crypto.core;

/**
 * A padding scheme determines how to pad a block to ensure
 * the block's length is a multiple of an algorithm's block-size.
 * Similarly, basic schemes determine if the block was properly
 * padded and possibly remove the padding content, leaving only
 * the user's plaintext or ciphertext.
 */
public abstract class PaddingScheme
{
    /** Can be used on any block size greater than zero. */
    public boolean isValidBlockSize (int value) {
        // Any positive size; subclasses may narrow this.
        return value > 0;
    }

    /**
     * Get the number of padding bytes present in the given array.
     */
    public final int padCount (byte[] in) {
        // Checks the whole array, e.g. a 16-byte array checks from 0 to 16.
        return padCount (in, 0, in.length);
    }

    /**
     * Get the number of padding bytes present in the given array.
     */
    public abstract int padCount (byte[] in, int offset, int length);

    /**
     * Add padding to the given byte array.
     */
    public abstract int addPadding (byte[] inOut, int inOff,
                                     int len, int blockSize)
        throws BadPaddingException;

    /**
     * Remove any padding information present in the given byte array.
     */
    public final int removePadding (byte[] inOut, int len, int blockSize)
        throws BadPaddingException
    {
        // Offset 0, so len counts from the start of the array.
        return removePadding (inOut, 0, len, blockSize);
    }

    /**
     * Remove any padding information present in the given byte array.
     */
    public abstract int removePadding (byte[] inOut, int inOff,
                                          int len, int blockSize)
        throws BadPaddingException;
}
