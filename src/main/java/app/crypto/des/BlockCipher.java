package app.crypto.des;

import crypto.core.AbstractCipher;
import crypto.core.Algorithm;
import crypto.core.NamedAlgorithm;

/**
 * A base class for DES-style block cipher algorithms with 64-bit blocks.
 * Subclasses implement {@link #processBlock} and
 * {@link #processBlockInverse}.
 */
public abstract class BlockCipher extends AbstractCipher {

  /**
   * Blocks are always 8 bytes (64 bits). Callers must supply at least 8 bytes from each input and
   * output offset.
   */
  public int getBlockSize() {
    return 8;
  }

  // Single-Step Block Decryption.

  /** Convenience decryption.  Decrypts a single block of data. */
  public byte[] decrypt(byte[] in) {
    // The input must hold at least 8 bytes from index 0. A new two-int work buffer is made on each
    // call, so this form carries no state from one call to the next.
    byte[] out = new byte[8];
    int[]  state = new int[2];
    processBlock(in, 0, state, out, 0, 0);
    return out;
  }

  /** Decrypts a fixed-length buffer of data. */
  public int decryptBlock(byte[] in, int inOff, Object state, byte[] out, int outOff) {
    // The state argument must be an int[], such as the one getState returns. Any other type throws
    // ClassCastException.
    return processBlock(in, inOff, (int[])state, out, outOff, 0);
  }

  /**
   * This method implements the core processing of the algorithm.
   * It processes a single aligned 64-bit block of data.
   */
  protected abstract int processBlock(byte[] in, int inOff, int[] state, byte[] out, int outOff, int flags);

  // Single-Step Block Encryption.

  /** Convenience encryption.  Encrypts a single block of data. */
  public byte[] encrypt(byte[] in) {
    byte[] out = new byte[8];
    int[]  state = new int[2];
    processBlockInverse(in, 0, state, out, 0, 0);
    return out;
  }

  /**
   * Encrypts a fixed-length buffer of data.
   */
  public int encryptBlock(byte[] in, int inOff, Object state, byte[] out, int outOff) {
    return processBlockInverse(in, inOff, (int[])state, out, outOff, 0);
  }

  /**
   * This method implements the inverse processing of the algorithm. It
   * processes a single aligned 64-bit block of data.
   */
  protected abstract int processBlockInverse(byte[] in, int inOff, int[] state, byte[] out, int outOff, int flags);

  // Other methods.

  /** Returns the algorithm associated with this cipher. */
  public Algorithm getAlgorithm() {
    return new NamedAlgorithm("DES");
  }

  /** Returns a fresh two-word work buffer for block processing. */
  public Object getState() {
    // A new array is returned on every call, so separate callers never share a work buffer.
    return new int[2];
  }

}
