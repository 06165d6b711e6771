package crypto.dsa;

import crypto.core.SignatureVerifier;
import crypto.core.VerifyKey;
import crypto.primes.KeyUtil;

import java.math.BigInteger;
import java.util.Random;

/** A class to maintain DSA keys. See {@link crypto.dsa.DsaParameters} for 
 * the parameters that the keys are generated off of.
 */
public class DsaPrivateKeyImpl extends DsaVerifier implements DsaPrivateKey {
  /** Private key: x, y = g^x mod p. */
  protected BigInteger x;

  /**
   * Default generator for signing. The random-key constructor reads it before replacing it.
   */
  protected Random random = KeyUtil.getSharedRandom();

  /** Creates a new DSA private key with a random private key value,
   * using the shared random generator.
   */
  public DsaPrivateKeyImpl(DsaParameters params) {
    this(params, KeyUtil.getSharedRandom());
  }

  /** Creates a new DSA private key with a specified private key value 
   * (automatically sets the private key value and generates a public 
   * key value to match).
   */
  public DsaPrivateKeyImpl(DsaParameters params, BigInteger X) {
    super(params);
    x = X;
    // y = g^x mod p is derived once here. x is not range-checked against q.
    y = g.modPow(x, p);
  }

  /** Creates a new DSA private key with a random 160-bit number below q,
   * drawn from the shared random generator. The given generator is kept
   * for signing.
   */
  public DsaPrivateKeyImpl(DsaParameters params, Random rand) {
    super(params);
    // Field initializers have already run after super(), so x is drawn from the shared generator,
    // not rand. Redraws until x < q; x may be zero.
    do {
      x = new BigInteger(160, random);
    } while (x.compareTo(q) != -1);
    y = g.modPow(x, p);
    // rand applies only to later signing.
    random = rand;
  }

  public DsaPrivateKeyImpl(DsaParameters params, byte[] X) {
    super(params);
    x = new BigInteger(1, X);
    y = g.modPow(x, p);
  }

  /** Returns the secret key value in big-endian byte array form. */
  public final byte[] getEncodedX() {
    return x.toByteArray();
  }

  /** Returns the secret key value as a numeric value. */
  public BigInteger getX() {
    return x;
  }

  public Random getRandom() {
    return random;
  }

  public void setRandom(Random rand) {
    random = rand;
  }

  public final VerifyKey sign(byte[] buf) {
    return sign(buf, 0, buf.length);
  }

  /** Signs the data in the given byte array.
   * @param buf The array to sign; the whole array is used.
   * @param offset Ignored.
   * @param length Ignored.
   * @returns a {@link crypto.dsa.DsaSignature} object
   */
  public VerifyKey sign(byte[] buf, int offset, int length) {
    BigInteger k, m, r, s;

    // Fresh nonce per call, redrawn until 1 <= k < q so that its inverse mod q exists.
    do {
      k = new BigInteger(160, random);
    } while (k.signum() != 1 || k.compareTo(q) != -1);
    r = g.modPow(k, p).mod(q);
    // The whole buffer is read as one unsigned number. It is not hashed or reduced to q's size
    // here.
    m = new BigInteger(1, buf);
    // s = k^-1 * (m + x*r) mod q.
    s = k.modInverse(q).multiply(m.add(x.multiply(r)))
            .mod(q);

    return new DsaSignature(r, s);
  }

  public DsaPublicKey getPublicKey() {
    // Builds a new public-only key from the same parameters and y.
    return new DsaVerifier((DsaParameters) getAlgorithm(), y);
  }

  public DsaVerifier getVerifier() {
    return new DsaVerifier(this);
  }
}
