package crypto.core;

/**
 * Feedback mode that processes its input in 8-byte segments,
 * keeping a 24-byte IV.
 */
public class Cfb8BlockCipher extends AbstractBufferedCipher
{
    /* Offsets into the IV */
    protected static final int ZERO_OFFSET = 0,
                               HALF_BLOCK  = 8,
                               FULL_BLOCK  = 16;

	/** Cache for the current position in plain text */
    protected int pos;

    /** The two-word block state that the engine works in. */
    protected int[] blockState;

    /**
     * The caller's iv must supply 24 bytes from ivOff, because initIv copies the whole internal IV
     * sized by getEngineBlockSize.
     */
    public Cfb8BlockCipher (AbstractCipher engine, byte[] iv,
                            int ivOff, boolean encrypting)
    {
        // Starting at HALF_BLOCK makes the first processBytes call generate a keystream segment;
        // initIv sets this again.
        this.pos = 8;
        this.blockState = new int[2];

        init (engine, iv, ivOff, encrypting);
    }

    public Cfb8BlockCipher (AbstractCipher engine, byte[] iv, boolean encrypting)
    {
        this.pos = 8;
        this.blockState = new int[2];

        init (engine, iv, encrypting);
    }

    public boolean isValidBlockSize (int blockSize) {
        // Only 8-byte engines fit, since encryptBlock works on the 8 bytes at HALF_BLOCK.
        return blockSize == HALF_BLOCK && super.isValidBlockSize (blockSize);
    }

    /**
     * Divides any input into 8-byte segments.
     *
     * @see crypto.core.BufferedCipher#processBytes(byte[], int, byte[], int, int)
     */
    public int processBytes (byte[] in, int inOff, byte[] out, int outOff, int len) {
        /*
         * Overwrite portions of the out vector with cipher text.
         * Do the same for the (modified) initialisation vector.
         */
        int len2 = len,
            outOff2 = outOff,
            inOff2 = inOff,
            available;

        while (len2 > 0) {
            // Initialising a new block?
            if (pos == HALF_BLOCK) {
                // The middle segment is mixed with the last one before encryption; bytes 16 to 23
                // are written only by initIv.
                iv[HALF_BLOCK]     ^= iv[FULL_BLOCK];
                iv[HALF_BLOCK + 1] ^= iv[FULL_BLOCK + 1];
                iv[HALF_BLOCK + 2] ^= iv[FULL_BLOCK + 2];
                iv[HALF_BLOCK + 3] ^= iv[FULL_BLOCK + 3];
                iv[HALF_BLOCK + 4] ^= iv[FULL_BLOCK + 4];
                iv[HALF_BLOCK + 5] ^= iv[FULL_BLOCK + 5];
                iv[HALF_BLOCK + 6] ^= iv[FULL_BLOCK + 6];
                iv[HALF_BLOCK + 7] ^= iv[FULL_BLOCK + 7];

                // Always encryptBlock, even when decrypting, so both sides derive the same
                // keystream; the result overwrites iv[8..16).
                engine.encryptBlock (iv, HALF_BLOCK, blockState, iv, HALF_BLOCK);

                // XOR in the first segment of the IV
                iv[HALF_BLOCK]     ^= iv[ZERO_OFFSET];
                iv[HALF_BLOCK + 1] ^= iv[ZERO_OFFSET + 1];
                iv[HALF_BLOCK + 2] ^= iv[ZERO_OFFSET + 2];
                iv[HALF_BLOCK + 3] ^= iv[ZERO_OFFSET + 3];
                iv[HALF_BLOCK + 4] ^= iv[ZERO_OFFSET + 4];
                iv[HALF_BLOCK + 5] ^= iv[ZERO_OFFSET + 5];
                iv[HALF_BLOCK + 6] ^= iv[ZERO_OFFSET + 6];
                iv[HALF_BLOCK + 7] ^= iv[ZERO_OFFSET + 7];

                // Keystream is ready in iv[8..16); pos counts bytes of it already used.
                pos = 0;
            }

            // Never crosses the segment end, e.g. pos 5 and len2 10 give 3.
            available = Math.min (HALF_BLOCK - pos, len2);

            // Handle a new subsection
            if (encrypting) {
                // iv[0..8) keeps the plaintext and iv[8..16) becomes the ciphertext, which feeds
                // the next segment.
                for (; inOff2 < inOff + available; inOff2++,outOff2++,pos++) {
                    iv[pos] = in[inOff2];
                    out[outOff2] = iv[HALF_BLOCK + pos] ^= in[inOff2];
                } /* end for */
            } /* end if */
            else {
                // Stores the same values as encryption (plaintext low, ciphertext middle), so both
                // sides' IV state stays in step.
                for (; inOff2 < inOff + available; inOff2++,outOff2++,pos++) {
                    iv[pos] = (byte) (iv[HALF_BLOCK + pos] ^ in[inOff2]);
                    iv[HALF_BLOCK + pos] = in [inOff2];

                    out[outOff2] = iv[pos];
                } /* end for */
            } /* end if-else */

            // inOff advances to the segment end so the bound inOff + available stays level with
            // inOff2.
            inOff += available;
            len2 -= available;
        } /* end while */

        // Nothing is buffered, so output length always equals len.
        return len;
    }

    public int getEngineBlockSize() {
        // The internal IV is three 8-byte segments: plaintext, feedback and a segment fixed at
        // init.
        return FULL_BLOCK + HALF_BLOCK;
    }

    public void initIv (byte[] iv, int ivOff, boolean encrypting)
    {
        super.initIv (iv, ivOff, encrypting);

        // Forces a fresh keystream segment on the next processBytes call.
        pos = HALF_BLOCK;
        this.encrypting = encrypting;
    }
}
