package app.crypto.des;

import crypto.primes.KeyUtil;

import java.util.Random;

/**
 * An RC4 stream cipher implementation.
 * <p>
 * RC4 processes one byte at a time.
 * </p>
 */
public class RC4 extends StreamCipher implements Cloneable {

  protected byte[] state  = new byte[256];
  protected int   indexI  = 0;
  protected int   indexJ  = 0;

  public RC4() {
    this(KeyUtil.getSharedRandom());
  }

  public RC4(Random random) {
    // The key is 256 random bytes, which is the most setKey's loop can use. The key array itself
    // is not kept.
    byte[] tempKey = new byte[256];
    random.nextBytes(tempKey);
    setKey(tempKey);
  }

  public RC4(byte[] key) {
    setKey(key);
  }

  /** Convenience encryption/decryption. */
  public byte[] crypt(byte[] input) {
    byte[] output = new byte[input.length];
    processBytes(input, 0, output, 0, input.length);
    return output;
  }

  /** Processes an array of bytes through RC4. */
  public int processBytes(byte[] in, int inOff, byte[] out, int outOff, int len) {
    for (int i = 0; i < len; i++) {
      // Both indices stay in 0..255. Adding 256 keeps the sum non-negative because state bytes are
      // signed. For example, j=0 and state[i]=-3 gives (0-3+256)%256 = 253.
      indexI = (indexI + 1) % 256;
      indexJ = (indexJ + state[indexI] + 256) % 256;
      byte t = state[indexI];
      state[indexI] = state[indexJ];
      state[indexJ] = t;
      // Adding 512 covers the lowest possible sum of two signed bytes, which is -256.
      out[i + outOff] = (byte)(in[i + inOff] ^ state[(state[indexI] + state[indexJ] + 512) % 256]);
    }
    return len;
  }

  /** Returns a clone of this object. */
  public Object clone() throws CloneNotSupportedException {
    RC4 that = null;
    try { that = (RC4)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new RuntimeException(ex.toString()); }
    // The permutation is copied so the clone and the original advance independently. The two int
    // indices are already copied by super.clone.
    that.state = state.clone();
    return that;
  }

  /**
   * Returns a copy of the current permutation state, followed by the
   * two indices.
   */
  public byte[] getState() {
    // The layout is 256 permutation bytes, then i, then j. Indices above 127 are stored as
    // negative bytes.
    byte[] tempState = new byte[258];
    System.arraycopy(state, 0, tempState, 0, 256);
    tempState[256] = (byte)indexI;
    tempState[257] = (byte)indexJ;
    return tempState;
  }

  /** Intializes the RC4 algorithm with the provided byte array. */
  public void setKey(byte[] key) {
    int i, t;
    for (i = 0; i < 256; i++)
      state[i] = (byte)i;
     
    for (i = 0, t = 0; i < 256; i++) {
      // Key bytes repeat cyclically. An empty key throws ArithmeticException from % 0. Adding 512
      // keeps t non-negative with two signed byte terms.
      t = (t + state[i] + key[i % key.length] + 512) % 256;
      byte b = state[i];
      state[i] = state[t];
      state[t] = b;
    }

    indexJ = indexI = 0;
  }

}
