package crypto.core;

/**
 * Implementation of the PKCS Padding scheme (PKCS#7, RFC 2315).
 */
public class PKCS7Padding extends PaddingScheme
{
    /** Singleton instance */
    protected static PKCS7Padding instance;

    /**
     * Constructs a new PKCS7Padding instance.
     */
    protected PKCS7Padding() {}

    /**
     * Returns a PKCS7Padding instance.
     *
     * @return A PKCS7 Padding instance.
     */
    public static PKCS7Padding getInstance() {
        // Created on first use; later calls return the same shared instance.
        if (instance == null) {
            instance = new PKCS7Padding();
        }
        return instance;
    }

    /**
     * Get the number of padding bytes present in the given input.
     *
     * @param in a byte array.
     * @param inOff the index in the array to start checking.
     * @param len the number of bytes to verify as padding.
     * @return the number of padding bytes of <code>in</code>
     * starting at <code>inOff</code>.
     */
    public int padCount (byte[] in, int inOff, int len) {
        // The last byte, read unsigned, gives the pad length, e.g. a block ending 03 03 03 gives
        // 3; len must be at least 1.
        int rightEnd = toUnsigned (in[inOff + len - 1]);

        /* Length cannot be 0 or be bigger than the array */
        if ((rightEnd == 0) | (rightEnd > len)) {
            // 0 means no padding found, so PaddedBlockCipher holds nothing back.
            return 0;
        }

        /*
         * Use value to determine the number of padding data
         * bytes that should be present.
         */
        for (int i = len - 1; i > len - rightEnd; i--)
        {
            if (in[inOff + i] != rightEnd) {
                return 0;
            } /* end if */
         } /* end for */
        // PaddedBlockCipher holds this many bytes back until more input or doFinal.
        return rightEnd;
    }

    /**
     * Add padding to the given byte array.
     *
     * @param inOut a byte array.
     * @param inOff the offset of the data to be padded.
     * @param len the number of bytes of content within <code>inOut</code>.
     * @param blockSize the total size of the block to be padded.
     * @return the number of bytes of padding added.
     */
    public int addPadding (byte[] inOut, int inOff,
                           int len, int blockSize)
    {
        /*
         * Padding as in RFC 2315: bytesToPad bytes, from 1 up to
         * the block size, each holding the value bytesToPad.
         */

        byte bytesToPad = (byte) (blockSize - (len % blockSize));

        // E.g. blockSize 8, len 5 writes three 0x03 bytes; len 8 writes a full block of 0x08.
        // inOut needs room past len.
        for (int i = 0; i < bytesToPad; i++)
        {
            inOut[inOff + len + i] = bytesToPad;
        }

        // Always 1 to blockSize, so PaddedBlockCipher.doFinal always emits a final block.
        return bytesToPad;
    }

    /**
     * Remove any padding information present in the given byte array.
     *
     *@param inOut a byte array.
     *@param inOff the offset of the data to be padded.
     *@param len the number of bytes of content within <code>inOut</code>.
     *@param blockSize the total size of the block to be padded.
     *@return the number of bytes of padding removed.
     */
    public int removePadding (byte[] inOut, int inOff, int len, int blockSize)
        throws BadPaddingException
    {
        int rightEnd;

        // Empty input has no length byte to read.
        if (len == 0) throw new BadPaddingException();

        rightEnd = toUnsigned (inOut[inOff + len - 1]);

        /* Length cannot be 0 or be bigger than the array */
        if (rightEnd == 0 || rightEnd > len)
        {
            // The pad length must be 1 to len; 0 or a larger value rejects the input.
            throw new BadPaddingException();
        }

        // Checks all rightEnd bytes, e.g. len 8 and rightEnd 3 check indices 7, 6 and 5.
        for (int i = len - 1; i >= len - rightEnd; i--)
        {
            if (inOut[inOff + i] != rightEnd) {
                throw new BadPaddingException();
            } /* end if */
         } /* end for */

        return rightEnd;
    }

    /**
     * Returns the unsigned byte-equivalent value for the given byte.
     *
     * @param b a byte.
     */
    protected static final int toUnsigned(byte b) {
        // E.g. (byte) 0xF0, which is -16, gives 240.
        return ((b + 256) & 0xFF);
    }
}
