package app.crypto.dh;

import crypto.core.Algorithm;
import crypto.primes.KeyUtil;

import java.math.BigInteger;
import java.util.Random;

/**
 * An implementation of the Diffie-Hellman key exchange algorithm.
 */
public class DhAgreement extends DhAgreementBase {

  protected BigInteger prime;
  protected BigInteger generator;
  protected BigInteger privateValue;

  /** Creates a local Diffie-Hellman instance based on the given parameters. */
  public DhAgreement(DhParameters in) {
    this(in, KeyUtil.getSharedRandom());
  }

  /** Creates a local Diffie-Hellman instance based on the given parameters. */
  public DhAgreement(DhParameters in, BigInteger privateValue) {
    // The private value is taken as given with no range check. A null value fails later, in
    // modPow.
    prime = in.getPrime();
    generator = in.getBase();
    this.privateValue = privateValue;
  }

  /**
   *  Creates a local Diffie-Hellman instance based on the given parameters,
   * with a random private value below the prime whose top bit is set.
   */
  public DhAgreement(DhParameters in, Random random) {
    prime = in.getPrime();
    generator = in.getBase();
    int numBits = prime.bitLength();
    // Setting bit numBits-1 makes the private value exactly as long in bits as the prime. For
    // example, a 2048-bit prime gives a 2048-bit private value.
    privateValue = new BigInteger(numBits, random).mod(prime).setBit(numBits - 1);
  }

  /**
   *  Creates a local Diffie-Hellman instance based on the given parameters.
   *  @param priv
   *          The private value of the exchange.
   */
  public DhAgreement(DhParameters in, byte[] priv) {
    // The bytes are read as an unsigned big-endian number, so a leading byte of 0x80 or more still
    // gives a positive value.
    this(in, new BigInteger(1, priv));
  }

  /** Returns the parameters for this exchange. */
  public Algorithm getAlgorithm() {
    // A new DhParameters object is built on each call from this agreement's prime and generator.
    return new DhParameters(prime, generator);
  }

  /** Returns the value associated with the private exchange. */
  public BigInteger getPrivateValue() {
    return privateValue;
  }

  /** Returns the value associated with the public exchange. */
  public BigInteger getPublicValue() {
    // The public value is recomputed as g^x mod p on every call.
    return generator.modPow(privateValue, prime);
  }

  /**
   * Generates the secret value that is common to both peers. This
   * method should be called with the exchange value of your peer.
   */
  public BigInteger computeSecret(BigInteger otherPublic) {
    // Both peers arrive at g^(xy) mod p. The peer value is not range-checked here.
    return otherPublic.modPow(privateValue, prime);
  }

}
