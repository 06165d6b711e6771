package crypto.rsa;

import java.math.BigInteger;

/** Core CRT operations common to public and private keys. */
public abstract class RsaCrtCore extends RsaCore {
  /** Returns the probable prime factor of the public key modulus. */
  public abstract BigInteger getP();

  /** Binary format of {@link getP}. */
  public final byte[] getPBytes() {
    BigInteger p = getP();
    // A null factor is returned as null here, but writeP writes it as zeros.
    return (p != null ? p.toByteArray() : null);
  }

  /** Writes the binary format of p into a buffer, left-padding additional
   * buffer space with nulls.
   */
  public final void writeP(byte[] buf, int ofs, int len) {
    BigInteger p = getP();
    // A null factor becomes an all-zero field of len bytes.
    if (p == null) p = BigInteger.valueOf(0);
    writeBigInteger(p, buf, ofs, len);
  }

  /** Binary format of {@link getQ}. */
  public final byte[] getQBytes() {
    BigInteger q = getQ();
    return (q != null ? q.toByteArray() : null);
  }

  /** Writes the binary format of q into a buffer, left-padding additional
   * buffer space with nulls.
   */
  public final void writeQ(byte[] buf, int ofs, int len) {
    BigInteger q = getQ();
    if (q == null) q = BigInteger.valueOf(0);
    writeBigInteger(q, buf, ofs, len);
  }

  public abstract BigInteger getQ();

  /** Exponentiates with the CRT over p and q. With inverse set, the
   * exponent is inverted modulo p - 1 and q - 1.
   */
  protected BigInteger crtCrypt(BigInteger val, BigInteger exp, boolean inverse) {
    // Both factors must be set.
    BigInteger p = getP();
    BigInteger q = getQ();

    // Compute the RSA mod operands.
    BigInteger DMP1 = modPowCrt(val, exp, p, inverse);
    BigInteger DMQ1 = modPowCrt(val, exp, q, inverse);
    
    // Garner recombination: the result is ≡ DMP1 mod p and ≡ DMQ1 mod q.
    BigInteger sub = DMP1.subtract(DMQ1);
    
    // Keep the difference positive by swapping the roles of p and q.
    if (sub.signum() < 0) {
      // Get N to positive.
      sub = sub.negate();
      
      // Swap the values.
      BigInteger t1 = DMP1;
      DMP1 = DMQ1;
      DMQ1 = t1;
      
      // p and q swap together with their residues, so the formula below stays consistent.
      t1 = p;
      p = q;
      q = t1;
    }
    
    // Compute N = (DMP1 - DMQ1)(q^-1 mod p) mod p, then recombine.
    BigInteger n = sub.multiply(q.modInverse(p)).mod(p);
    // For example, p = 5, q = 3, residues 2 and 1: (1 * 2 mod 5) * 3 + 1 = 7, and 7 ≡ 2 mod 5 and
    // 7 ≡ 1 mod 3.
    n = n.multiply(q);
    return n.add(DMQ1);
  }

  public BigInteger decrypt(BigInteger val) {
    // Same exponent as crypt, but with inverse set so modPowCrt inverts it per factor.
    return crtCrypt(val, getExponent(), true);
  }

  public BigInteger crypt(BigInteger val) {
    // Overrides RsaCore.crypt, so processBlock and cryptInto also use CRT.
    return crtCrypt(val, getExponent(), false);
  }

  /** Decrypts a block, returning the result in big-endian byte form. */
  public final byte[] decryptBytes(byte[] buf) {
    return decrypt(new BigInteger(1, buf)).toByteArray();
  }

  /** Zero-pads the output value to the given length. */
  public final void decryptInto(byte[] buf, byte[] outBuf, int outBufOfs, 
		      int outBufLen) {
    BigInteger res = decrypt(new BigInteger(1, buf));
    writeBigInteger(res, outBuf, outBufOfs, outBufLen);
  }

  protected BigInteger modPowCrt(BigInteger val,BigInteger x,BigInteger p,
		      boolean inverse) {
    BigInteger e;
    // For an odd prime p, clearBit(0) gives p - 1. modInverse throws ArithmeticException if x
    // shares a factor with p - 1.
    if (inverse)
      e = x.modInverse(p.clearBit(0));
    else
      e = x;
    // Reducing first keeps the modPow operand below p.
    val = val.mod(p);
    val = val.modPow(e,p);
    return val;
  }

  /** Returns a {@link crypto.rsa.RsaEngine} representation that can be 
   * similarly encoded and decoded, but without the ability to perform
   * CRT operations.
   */
  public RsaCore getBasicKey() {
    // Keeps the same exponent; p and q are not carried over.
    return new crypto.rsa.RsaEngine(getExponent(),getModulus());
  }
}
