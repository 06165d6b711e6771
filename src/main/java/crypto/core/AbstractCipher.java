/*
 * Block-cipher engine whose forEncryption flag chooses, in process and processBlock, between the
 * subclass's encrypt and decrypt methods; setForEncryption switches direction. The block-level
 * methods take an opaque state object, and getState supplies none by default.
 */
package crypto.core;

public abstract class AbstractCipher  implements Cloneable, Algorithmic
{
    protected boolean forEncryption = true;

    public final byte[] process (byte[] block) {
        return forEncryption ? encrypt (block) : decrypt (block);
    }

    public final int processBlock (byte[] in, int off, Object state, byte[] out, int outOff) {
        return forEncryption ? encryptBlock (in, off, state, out, outOff)
                             : decryptBlock (in, off, state, out, outOff);
    }

    public abstract byte[] encrypt (byte[] block);

    public abstract byte[] decrypt (byte[] block);

    public abstract int encryptBlock (byte[] in, int inOff, Object state, byte[] out, int outOff);

    public abstract int decryptBlock (byte[] in, int inOff, Object state, byte[] out, int outOff);

    public abstract Algorithm getAlgorithm();

    public abstract int getBlockSize();

    public boolean isForEncryption() {
        return forEncryption;
    }

    public Object getState() {
        return null;
    }

    public void setForEncryption (boolean forEncryption) {
        this.forEncryption = forEncryption;
    }

    /**
     * Returns a field-by-field copy via Object.clone; since the class implements Cloneable, that
     * exception is not expected, and it is rethrown unchecked.
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException (e.toString());
        }
    }

    public abstract byte[] getKey() throws CloneNotSupportedException;
}
