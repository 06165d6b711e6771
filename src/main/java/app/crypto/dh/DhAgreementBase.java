package app.crypto.dh;

import crypto.core.Algorithm;
import crypto.core.Algorithmic;
import crypto.rsa.RsaCore;

import java.math.BigInteger;

/**
 * An abstract Diffie-Hellman implementation accepting and producing
 * BigInteger parameters.
 */
public abstract class DhAgreementBase implements Algorithmic {

  /** Returns the parameters for this exchange. */
  public abstract Algorithm getAlgorithm();

  /** Returns the value associated with the private exchange. */
  public abstract BigInteger getPrivateValue();

  /**
   *  Writes the value associated with the private exchange into a byte array
   * in network order; zero is written if there is no private value.
   */
  public void writePrivate(byte[] out, int outOff, int maxLen) {
    BigInteger priv = getPrivateValue();
    // A null private value is written as zero, so a value is always written.
    RsaCore.writeBigInteger(priv != null ? priv : BigInteger.valueOf(0), out, outOff, maxLen);
  }

  /**
   *  Returns the value associated with the public exchange.  This value is
   * what you send to your peer.  Once you receive its value, pass it to
   * {@link #computeSecret}.
   */
  public abstract BigInteger getPublicValue();

  /**
   *  Writes the value associated with the public exchange into a byte array
   * in network order.  This is simply provided for convenience.
   */
  public void writePublic(byte[] out, int outOff, int maxLen) {
    // The public value is recomputed through getPublicValue on every call.
    RsaCore.writeBigInteger(getPublicValue(), out, outOff, maxLen);
  }

  /**
   *  Generates the secret value that is common to both peers.  This method
   * should be called with the exchange value of your peer.
   */
  public abstract BigInteger computeSecret(BigInteger input);

  /**
   *  Generates the secret value that is common to both peers.
   * @param otherPublic
   *          A byte buffer holding your peer's public exchange value.
   */
  public void writeSecret(byte[] otherPublic, byte[] out, int outOff, int maxLen) {
    // The peer bytes are read as unsigned big-endian, so a high first byte is not treated as
    // negative. An empty array gives zero.
    BigInteger bi = new BigInteger(1, otherPublic);
    RsaCore.writeBigInteger(computeSecret(bi), out, outOff, maxLen);
  }

}
