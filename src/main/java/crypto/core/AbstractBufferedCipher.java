/*
 * Base for buffered block-cipher modes, holding the engine, IV buffer, direction flag, padding
 * scheme and block size that subclasses use in processBytes. init calls setEngine, which sizes the
 * IV buffer, before initIv fills it. Padding defaults to NoPadding, which is also used when a null
 * scheme is set.
 */
package crypto.core;

/**
 * Block cipher chaining constructions provider.  Provides generic
 * data buffering and padding support for stream-like operation.
 */
public abstract class AbstractBufferedCipher implements BufferedCipher
{
    protected AbstractCipher engine;
    protected byte[] iv;

    protected boolean finalized = false,
                      encrypting = true;
    protected PaddingScheme padding;
    protected int blockSize;

    public AbstractBufferedCipher()
    {
        this.padding = NoPadding.getInstance();
    }

    public boolean isValidBlockSize (int value) {
        return value > 0 && padding.isValidBlockSize (value);
    }

    public abstract int processBytes (byte[] in, int inOff, byte[] out, int outOff, int len);

    /**
     * Only marks the cipher finished and reports no output: null here, 0 bytes in the other form.
     */
    public byte[] doFinal() throws BadPaddingException {
        finalized = true;
        return null;
    }

    public int doFinal (byte[] out, int outOff) throws BadPaddingException {
        finalized = true;
        return 0;
    }

    public boolean hasPendingData() {
        return ! finalized && iv != null;
    }

    public int getEngineBlockSize() {
        return engine.getBlockSize();
    }

    public final void init (AbstractCipher newEngine,
                            byte[] iv, int ivOff, boolean forEncrypt)
    {
        setEngine (newEngine);
        initIv (iv, ivOff, forEncrypt);
    }

    public final void init (AbstractCipher newEngine,
                            byte[] iv, boolean forEncrypt)
    {
        init (newEngine, iv, 0, forEncrypt);
    }

    /**
     * A null iv zeroes the buffer; otherwise this.iv.length bytes are copied from ivOff, so
     * setEngine must have sized the buffer first.
     */
    public void initIv (byte[] iv, int ivOff, boolean forEncrypt) {
        if (iv == null) {
            for (int i = 0; i < this.iv.length; i++) {
                this.iv[i] = 0;
            }
        } /* end if */
        else {
            System.arraycopy (iv, ivOff, this.iv, 0, this.iv.length);
        } /* end if */

        this.encrypting = forEncrypt;
    }

    public final void initIv (byte[] iv, boolean forEncrypt) {
        initIv (iv, 0, forEncrypt);
    }

    protected void setEngine (AbstractCipher newEngine) {
         engine = newEngine;
         blockSize = newEngine.getBlockSize();

         // An existing buffer of at least blockSize is reused; a new one takes
         // getEngineBlockSize(), which Cfb8BlockCipher overrides to 24.
         if (iv == null || iv.length < blockSize) {
             iv = new byte[getEngineBlockSize()];
         } /* end if */
    }

    protected void setPadding (PaddingScheme newPadding) {
        this.padding = newPadding == null ? NoPadding.getInstance() : newPadding;
    }
}
