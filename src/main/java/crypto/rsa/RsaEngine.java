package crypto.rsa;

import java.math.BigInteger;

/** A basic full-strength RSA engine with no CRT operations. */
public class RsaEngine extends RsaCore {
  /** The modulus that queries operate on. */
  protected BigInteger modulus;

  /** The appropriate public or private exponent to match the modulus. */
  protected BigInteger exponent;

  /** Retrieves the exponent. */
  public BigInteger getExponent() {
    return exponent;
  }

  /** Retrieves the modulus. */
  public BigInteger getModulus() {
    return modulus;
  }

  /** Constructs an RSA engine taking its exponent from the given RSA key
   * parameters and the given value as modulus.
   */
  public RsaEngine(RsaKeyParameters param, BigInteger modulus) {
    // Only the exponent is taken from param. The modulus comes from the argument.
    exponent  = param.getExponent();
    this.modulus = modulus;
  }

  /** Constructs an RSA engine taking its exponent from the given RSA key
   * parameters and the given big-endian bytes as modulus.
   */
  public RsaEngine(RsaKeyParameters param, byte[] modulus) {
    exponent  = param.getExponent();
    // Modulus bytes are read unsigned, so a high first byte stays positive.
    this.modulus = new BigInteger(1, modulus);
  }

  /**
   * Both values are stored as given, unchecked.
   */
  public RsaEngine(BigInteger exponent, BigInteger modulus) {
    this.exponent = exponent;
    this.modulus = modulus;
  }

  public RsaEngine(byte[] exponent, byte[] modulus) {
    // Both arrays are read as unsigned big-endian values.
    this.exponent = new BigInteger(1, exponent);
    this.modulus = new BigInteger(1, modulus);
  }
}
