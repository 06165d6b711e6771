package crypto.core;

/**
 * CBC block cipher mode.  In addition
 * to providing a block cipher interface for this construction,
 * PaddedBlockCipher takes care of data block padding and unpadding
 * through its padding scheme.
 */
public class PaddedBlockCipher extends AbstractBufferedCipher
{
	/** The two-word block state that the engine works in. */
    protected int[] blockState;

    /**
     * Holds an incomplete input block, or, when bufOff is negative, the decrypted bytes held back
     * as possible padding.
     */
    protected byte[] buffer;
    /** Bytes in the buffer; negative when bytes are held back for unpadding. */
    protected int bufOff;

    public PaddedBlockCipher (AbstractCipher engine,
                              byte[] iv, int ivOff, boolean forEncrypt) {
        this.blockState = new int[2];
        this.bufOff = 0;
        init (engine, iv, ivOff, forEncrypt);
    }

    public PaddedBlockCipher (AbstractCipher engine,
                              byte[] iv, int ivOff, boolean forEncrypt,
                              PaddingScheme scheme) {
        this.blockState = new int[2];
        this.bufOff = 0;
        // Without a scheme the other constructors keep the NoPadding set by the base constructor.
        setPadding (scheme);
        init (engine, iv, ivOff, forEncrypt);
    }

    public PaddedBlockCipher (AbstractCipher engine,
                              byte[] iv, boolean forEncrypt) {
        this.blockState = new int[2];
        this.bufOff = 0;
        init (engine, iv, forEncrypt);
    }

    public PaddedBlockCipher (AbstractCipher engine,
                              byte[] iv, boolean forEncrypt,
                              PaddingScheme scheme) {
        this.blockState = new int[2];
        this.bufOff = 0;
        setPadding (scheme);
        init (engine, iv, forEncrypt);
    }

     public int processBytes (byte[] in, int inOff, byte[] out, int outOff, int len) {
        int measuredOut = 0;

        /* Without input, held-back bytes stay held and no block is inspected */
        if (len == 0) return 0;

        /* Bytes held back by the previous call are output first */
        if (bufOff < 0) {
            // More input means the held bytes were not the final padding, so they are released
            // ahead of the new output.
            System.arraycopy (buffer, 0, out, outOff, -bufOff);
            measuredOut = -bufOff;
            outOff += measuredOut;
            bufOff = 0;
        } /* end if */

        while (len > 0) {
            // Only the room left in the current block is filled.
            int i, available = Math.min (blockSize - bufOff, len);

            /*
             * Copy the data into a buffer until we have a full dataset
             * and encrypt it.
             */
            System.arraycopy (in, inOff, buffer, bufOff, available);
            bufOff += available;
            inOff += available;
            len -= available;

            if (bufOff == blockSize) {
                if (encrypting) {
                    for (i = 0; i < blockSize; i++) {
                        // CBC encryption: the plaintext is XORed into the previous ciphertext and
                        // encrypted in place, so iv then holds this ciphertext for the next block.
                        iv[i] ^= buffer[i];
                    } /* end for */

                    engine.encryptBlock (iv, 0, blockState, iv, 0);
                    System.arraycopy (iv, 0, out, outOff, blockSize);
                } /* end if */
                else {
                    // out = D(C) XOR previous ciphertext; iv must keep the old ciphertext until
                    // this XOR is done.
                    engine.decryptBlock (buffer, 0, blockState, out, outOff);
                    for (i = 0; i < blockSize; i++) {
                        out[outOff + i] ^= iv[i];
                    } /* end for */

                    // Copied from buffer, not out, so iv gets this block's ciphertext for the next
                    // block.
                    System.arraycopy (buffer, 0, iv, 0, blockSize);
                } /* end if-else */

                outOff += blockSize;
                measuredOut += blockSize;
                bufOff = 0;
            } /* end if */
        } /* end while */

        /*
         * Unpadding only applies when decrypting: bytes of the last
         * block that look like padding are held back in the buffer.
         */
        if (! encrypting && bufOff == 0) {
            // bufOff is 0 here only when the input ended on a block boundary, so the last
            // blockSize bytes of out are the block just decrypted.
            int unpad = padding.padCount (out, outOff - blockSize, blockSize);
            if (unpad != 0) {
                // E.g. an 8-byte block ending 03 03 03 moves 3 bytes to buffer, sets bufOff to -3
                // and reports 5 bytes.
                System.arraycopy (out, outOff - unpad, buffer, 0, unpad);
                bufOff = -unpad;
                measuredOut -= unpad;
            } /* end if */
        } /* end if */

        // Held-back bytes remain in out past the returned count but are not counted.
        return measuredOut;
    }

    public byte[] doFinal() throws BadPaddingException
    {
        // Set before any work, so hasPendingData is false even if this throws.
        finalized = true;

        if (encrypting) {
            /* Pad the buffered data to a full block and encrypt it. */
            if (padding.addPadding (buffer, 0, bufOff, blockSize) == 0) return null;

            byte[] out = new byte[blockSize];
            // Reset first because the buffer itself is the input; otherwise processBytes would
            // append to it.
            bufOff = 0;
            processBytes (buffer, 0, out, 0, blockSize);
            return out;
        }
        else {
            /* If unprocessed data exists, then we have issues */
            if (bufOff > 0) {
                // The ciphertext length was not a whole number of blocks.
                throw new BadPaddingException (bufOff);
            }
            else {
                /* The held-back bytes still carry the padding; strip it. */
                int extraData = 0, padSize = padding.removePadding (buffer, -bufOff, blockSize);
                // Bytes kept are the held bytes minus the padding. With nothing held, PKCS7Padding
                // throws on the empty input and NoPadding yields an empty array.
                extraData += (-bufOff - padSize);

                byte[] unpadded = new byte[extraData];
                System.arraycopy (buffer, 0, unpadded, 0, extraData);

                return unpadded;
            }
        }
    }

    public int doFinal (byte[] out, int outOff) throws BadPaddingException {
        finalized = true;

        if (encrypting) {
            /* Pad the buffered data to a full block and encrypt it. */
            if (padding.addPadding (buffer, 0, bufOff, blockSize) == 0) return 0;
            bufOff = 0;
            // Returns blockSize, the one padded block encrypted.
            return processBytes (buffer, 0, out, outOff, blockSize);
        }
        else {
            /* If unprocessed data exists, then we have issues */
            if (bufOff > 0) {
                throw new BadPaddingException (bufOff);
            }
            else {
                /* The held-back bytes still carry the padding; strip it. */
                int extraData = 0, padSize = padding.removePadding (buffer, 0, -bufOff, blockSize);
                // Copies only the bytes before the padding; the third argument is the held count,
                // since that overload reads from offset 0.
                System.arraycopy (buffer, 0, out, outOff, extraData += (-bufOff - padSize));
                return extraData;
            }
        }
    }

    public void initIv (byte[] iv, int ivOff, boolean encrypting)
    {
        super.initIv (iv, ivOff, encrypting);

        // Discards any incomplete block or held-back bytes from earlier data.
        this.bufOff = 0;
    }

    protected void setEngine (AbstractCipher engine) {
        super.setEngine (engine);

        /* Grow the buffer to the engine's block size. */
        if (buffer == null || buffer.length < blockSize) {
            // Only grows; a larger existing buffer is kept.
            buffer = new byte[blockSize];
        }
    }
}
