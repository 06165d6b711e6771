/*
 * Holds an RSA key as a public exponent and the two factors p and q. The factors are either given
 * directly or generated as strong primes whose minus-one values are coprime to the exponent. The
 * modulus is recomputed as p times q on each call, and CRT exponentiation comes from the
 * superclass.
 */
package crypto.rsa;

import crypto.primes.KeyUtil;
import crypto.primes.Primes;

import java.math.BigInteger;
import java.util.Random;

/** An RSA private key. */
public class RsaPrivateCrtKey extends RsaCrtCore {
  /** This value has to be shared to other people. */
  protected BigInteger publicExponent;

  /** These must be secured. */
  protected BigInteger p,q;

  public BigInteger getExponent() {
    return publicExponent;
  }

  public BigInteger getModulus() {
    return p.multiply(q);
  }

  public BigInteger getP() {
    return p;
  }

  public BigInteger getQ() {
    return q;
  }

  public RsaPrivateCrtKey(RsaKeyParameters parms) {
    this(parms.getExponent(), 
         parms.getStrength(), KeyUtil.getSharedRandom());
  }

  /**
   * The exponent comes from parms, while cp and cq are stored as given without any primality
   * check.
   */
  public RsaPrivateCrtKey(RsaKeyParameters parms, BigInteger cp, BigInteger cq) {
    this(parms.getExponent(), cp, cq);
  }

  public RsaPrivateCrtKey(RsaKeyParameters parms, Random random) {
    this(parms.getExponent(), 
         parms.getStrength(), random);
  }

  public RsaPrivateCrtKey(RsaKeyParameters parms, byte[] cp, byte[] cq) {
    publicExponent = parms.getExponent();
    p = new BigInteger(1, cp);
    q = new BigInteger(1, cq);
  }

  public RsaPrivateCrtKey(BigInteger e, int strength) {
    this(e, strength, KeyUtil.getSharedRandom());
  }

  /**
   * Strength is split evenly: with strength 1024, each factor is asked for with lgBits 512, and
   * generateStrongPrime only returns a value with bit 511 set.
   */
  public RsaPrivateCrtKey(BigInteger e, int strength, Random rand) {
    publicExponent = e;

    // Generate case.
    p = Primes.generateStrongPrime(strength / 2, e, rand);
    q = Primes.generateStrongPrime(strength / 2, e, rand);
  }

  public RsaPrivateCrtKey(BigInteger e, BigInteger cp, BigInteger cq) {
    publicExponent = e;
    p = cp;
    q = cq;
  }

  public RsaPrivateCrtKey(byte[] e, int strength) {
    this(e, strength, KeyUtil.getSharedRandom());
  }

  public RsaPrivateCrtKey(byte[] e, int strength, Random rand) {
    this(new BigInteger(1, e), strength, rand);
  }

  public RsaPrivateCrtKey(byte[] e, byte[] cp, byte[] cq) {
    publicExponent = new BigInteger(1, e);
    p = new BigInteger(1, cp);
    q = new BigInteger(1, cq);
  }
}
