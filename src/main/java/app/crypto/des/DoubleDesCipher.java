package app.crypto.des;

import crypto.primes.KeyUtil;

import java.util.Random;

/**
 * A "Double-DES" implementation processing each block with two
 * (possibly different) DES keys: left key, right key, then left key again.
 */
public class DoubleDesCipher extends BlockCipher {

  protected DesCipher leftHalf  = null;
  protected DesCipher rightHalf = null;

  /** Creates an algorithm keyed from the shared random. */
  public DoubleDesCipher() {
    this(KeyUtil.getSharedRandom());
  }

  /** Creates a cipher from two existing DES ciphers. */
  public DoubleDesCipher(DesCipher left, DesCipher right) {
    // Both ciphers are kept by reference, not copied, so later changes to them also change this
    // cipher.
    leftHalf  = left;
    rightHalf = right;
  }

  /** Creates a cipher with random key data. */
  public DoubleDesCipher(Random random) {
    leftHalf  = new DesCipher(random);
    rightHalf = new DesCipher(random);
  }

  /** The encoded form of this key consists of 16 bytes of key data. */
  public DoubleDesCipher(byte[] data) {
    // The data must hold at least 16 bytes. Bytes 0 to 7 key the left cipher and bytes 8 to 15 key
    // the right cipher.
    leftHalf  = new DesCipher(data, 0);
    rightHalf = new DesCipher(data, 8);
  }

  /**
   * Canonical constructor -- initialize the key schedule with the
   * given key data.
   */
  public DoubleDesCipher(byte[] data, int offset) {
    // This needs 16 bytes starting at offset. The right key begins 8 bytes in.
    leftHalf  = new DesCipher(data, offset);
    rightHalf = new DesCipher(data, offset + 8);
  }

  /**
   * The steps run left forward, right inverse, then left forward again. After the first step all
   * work is done in place in out at outOff.
   */
  protected int processBlock(byte[] in, int inOff, int[] block, byte[] out, int outOff, int flags) {

    // left half...
    leftHalf.processBlock(in, inOff, block, out, outOff, 2);

    // inverse with the right half...
    rightHalf.processBlockInverse(out, outOff, block, out, outOff, 3);

    // left half again...
    return leftHalf.processBlock(out, outOff, block, out, outOff, 1);
  }

  /**
   * Each step of processBlock is undone in reverse order, so this method inverts processBlock for
   * the same two halves.
   */
  protected int processBlockInverse(byte[] in, int inOff, int[] block, byte[] out, int outOff, int flags) {
    // inverse with the left half...
    leftHalf.processBlockInverse(in, inOff, block, out, outOff, 2);

    // right half...
    rightHalf.processBlock(out, outOff, block, out, outOff, 3);

    // inverse with the left half again...
    return leftHalf.processBlockInverse(out, outOff, block, out, outOff, 1);
  }

  public byte[] getKey() throws CloneNotSupportedException {
    // The 16 bytes use the same layout the byte[] constructors read: left key first, then right
    // key.
    byte[] snap = new byte[16];
    System.arraycopy(leftHalf.getKey(), 0, snap, 0, 8);
    System.arraycopy(rightHalf.getKey(), 0, snap, 8, 8);
    return snap;
  }

}
