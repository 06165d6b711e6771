package crypto.rsa;

import crypto.core.Algorithm;
import crypto.core.Algorithmic;

import java.math.BigInteger;

/** Utility functions shared by various RSA classes. */
public abstract class RsaCore implements Algorithmic {
  /** Returns the public or private exponent of this key. This function is 
   * ambiguous between private and public keys. Subtypes should override as
   * appropriate.
   */
  public abstract BigInteger getExponent();

  /** Binary format of {@link getExponent}. */
  public final byte[] getExponentBytes() {
    // toByteArray may carry a leading zero sign byte, so the result can be one byte longer than
    // the modulus.
    return getExponent().toByteArray();
  }

  /** Writes a BigInteger value to a buffer, left-padding additional buffer
   * space with nulls.
   */
  public final void writeExponent(byte[] buf, int ofs, int len) {
    writeBigInteger(getExponent(), buf, ofs, len);
  }

  /** Returns the modulus of this key. */
  public abstract BigInteger getModulus();

  /** Binary format of {@link getModulus}. */
  public final byte[] getModulusBytes() {
    return getModulus().toByteArray();
  }

  /** Writes a BigInteger value to a buffer, left-padding additional buffer
   * space with nulls.
   */
  public final void writeModulus(byte[] buf, int ofs, int len) {
    writeBigInteger(getModulus(), buf, ofs, len);
  }

  /** Exponentiates with private or public key part (depends on subclass). */
  public BigInteger crypt(BigInteger res) {
    // Plain modular power with no CRT. Subclasses override this.
    return res.modPow(getExponent(),getModulus());
  }

  public final byte[] processBlock(byte[] buf) {
    // Input bytes are unsigned big-endian. Output is unpadded and may start with a sign byte.
    return crypt(new BigInteger(1, buf)).toByteArray();
  }

  /** Zero-pads the output value to the given length. */
  public final void cryptInto(byte[] buf, byte[] outBuf, int outBufOfs, 
		      int outBufLen) {
    BigInteger res = crypt(new BigInteger(1, buf));
    writeBigInteger(res, outBuf, outBufOfs, outBufLen);
  }

  /** Retrieve the algorithm parameters. */
  public Algorithm getAlgorithm() {
    // Built fresh on each call from the exponent and the modulus bit length.
    return new crypto.rsa.RsaKeyParameters(getExponent(),
				     getModulus().bitLength());
  }

  /** Convert a block to the target output buffer, left-padding if
   * necessary.
   */
  public static void writeBigInteger(BigInteger num, byte[] buf, 
                                     int ofs, int len) {
    byte[] numBytes = num.toByteArray();
    // Drops the sign byte that toByteArray adds when the top bit is set. For example, 255 gives
    // {0x00, 0xFF} and numLen 1. Zero gives {0x00} and numLen 0, so the field becomes all zeros.
    boolean skip0 = numBytes[0] == 0;

    int numLen = numBytes.length - (skip0 ? 1 : 0);
    // Only len is checked here. If ofs + len exceeds buf, arraycopy throws.
    if (numLen > len) {
      throw new IllegalArgumentException("Length too small for result.");
    }

    int toStart = ofs + len - numLen;

    // Clear the leading bytes.
    for (int i = ofs; i < toStart; i++) buf[i] = 0;

    System.arraycopy(numBytes, skip0 ? 1 : 0, buf, toStart, numLen);
  }
}
