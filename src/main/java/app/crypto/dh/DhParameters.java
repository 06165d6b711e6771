package app.crypto.dh;

import crypto.core.Algorithm;
import crypto.rsa.RsaCore;

import java.math.BigInteger;

/**
 * A class that represents Diffie-Hellman parameters: a prime modulus
 * and a base.
 */
public class DhParameters implements Algorithm {

  protected BigInteger prime;
  protected BigInteger base;

  public DhParameters(BigInteger prime, BigInteger base) {
    // Both values are stored as given. Nothing checks that prime is prime or that base lies below
    // it.
    this.prime = prime;
    this.base  = base;
  }

  public DhParameters(byte[] prime, byte[] base) {
    // Both arrays are read as unsigned big-endian, so values with a high first byte stay positive.
    this.prime = new BigInteger(1, prime);
    this.base  = new BigInteger(1, base);
  }

  /** Returns the name of this exchange protocol. */
  public String getName() {
    return "DH";
  }

  /**
   *  Returns the base of the exchange.
   */
  public BigInteger getBase() {
    return base;
  }

  /**
   *  Writes the base of the exchange into a byte array in network order.
   * This is simply provided for convenience.
   */
  public void writePublic(byte[] out, int outOff, int maxLen) {
    // This writes the base, not a peer's public exchange value.
    RsaCore.writeBigInteger(getBase(), out, outOff, maxLen);
  }

  /** Returns the bit length (size) of the prime modulus. */
  public int getBitLength() {
    // For example, any modulus from 2^2047 up to 2^2048-1 gives 2048.
    return prime.bitLength();
  }

  /**
   *  Returns the prime modulus.
   */
  public BigInteger getPrime() {
    return prime;
  }

  /**
   *  Writes the prime modulus into a byte array in network order.  This is
   * simply provided for convenience.
   */
  public void writePrime(byte[] out, int outOff, int maxLen) {
    RsaCore.writeBigInteger(getPrime(), out, outOff, maxLen);
  }

}
