/*
 * Holds the shared DSA values p, q and g, and reports the key size as the bit length of p. Each
 * write method places one value right-aligned in buf[offset, offset + len) and zero-fills the
 * leading bytes.
 */
package crypto.dsa;

import crypto.core.Algorithm;
import crypto.rsa.RsaCore;

import java.math.BigInteger;

/** Parameters for the DSA algorithm. */
public class DsaParameters implements Algorithm {
  /** p, q and g are shared against all parties. */
  protected BigInteger p, q, g;

  public String getName() {
    return "DSA";
  }
	
  public DsaParameters(BigInteger P, BigInteger Q, BigInteger G) {
    p = P;
    q = Q;
    g = G;
  }

  /**
   * Each array is read as an unsigned big-endian magnitude, so a leading byte of 0x80 still gives
   * a positive value.
   */
  public DsaParameters(byte[] P, byte[] Q, byte[] G) {
    p = new BigInteger(1, P);
    q = new BigInteger(1, Q);
    g = new BigInteger(1, G);
  }

  public BigInteger getG() {
    return g;
  }

  public int getBitLength() {
    return p.bitLength();
  }

  public BigInteger getP() {
    return p;
  }

  public BigInteger getQ() {
    return q;
  }

  public void writeG(byte[] buf, int offset, int len) {
    RsaCore.writeBigInteger(getG(), buf, offset, len);
  }

  public void writeP(byte[] buf, int offset, int len) {
    RsaCore.writeBigInteger(getP(), buf, offset, len);
  }

  public void writeQ(byte[] buf, int offset, int len) {
    RsaCore.writeBigInteger(getQ(), buf, offset, len);
  }
}
