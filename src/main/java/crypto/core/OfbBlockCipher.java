package crypto.core;

/**
 * Implements Output Feedback mode on an underlying block cipher.
 * In OFB mode, subsequent blocks are generated and then XOR'd
 * with the corresponding plaintext block.  This makes an ECB-style
 * block cipher behave like a stream cipher.
 */
public class OfbBlockCipher extends AbstractBufferedCipher
{
    /**
     * blockSize is still 0 when this initializer runs; initIv sets the real start value.
     */
    protected int offset = blockSize;
    protected int[] blockState = new int[2];

    public OfbBlockCipher (AbstractCipher engine,
                           byte[] iv, int ivOff, boolean encrypting) {
        init (engine, iv, ivOff, encrypting);
    }

    public OfbBlockCipher (AbstractCipher engine,
                           byte[] iv, boolean encrypting) {
        init (engine, iv, encrypting);
    }

    public int processBytes (byte[] in, int inOff, byte[] out, int outOff, int len) {
        int len2 = len,
            inOff2 = inOff,
            outOff2 = outOff,
            available;

        while (len2 > 0) {
            if (offset == blockSize) {
                // The keystream is the IV encrypted in place, each block from the previous one;
                // both directions do the same.
                engine.encryptBlock (iv, 0, blockState, iv, 0);
                offset = 0;
            } /* end if */

            // Limited to the unused part of the current keystream block.
            available = Math.min (blockSize - offset, len2);

            for (; inOff2 < inOff + available; inOff2++, outOff2++, offset++) {
                // The same XOR both encrypts and decrypts.
                out[outOff2] = (byte) (iv[offset] ^ in[inOff2]);
            } /* end for */

            // Advanced so the bound inOff + available stays level with inOff2.
            inOff += available;
            len2 -= available;
        } /* end while */

        return len;
    }

    public void initIv (byte[] iv, int ivOff, boolean forEncrypt) {
        super.initIv (iv, ivOff, forEncrypt);

        // offset == blockSize makes the next call generate a new keystream block.
        this.offset = blockSize;
    }
}
