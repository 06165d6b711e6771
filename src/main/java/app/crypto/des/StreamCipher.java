package app.crypto.des;

import crypto.core.Algorithm;
import crypto.core.Algorithmic;
import crypto.core.BufferedCipher;
import crypto.core.NamedAlgorithm;

/**
 * A base class for stream cipher algorithms.  Unlike {@link BufferedCipher},
 * StreamCiphers operate in a single pass, and have no notion of "padding"
 * a final partial block.
 */
public abstract class StreamCipher implements BufferedCipher, Algorithmic {

  /**
   * Processes "len" bytes from the input buffer starting at "inOff",
   * writing the new data to "out" starting at "outOff".
   */
  public abstract int processBytes(byte[] in, int inOff, byte[] out, int outOff, int len);

  /** Returns the algorithm associated with this cipher. */
  public Algorithm getAlgorithm() {
    // This name is fixed here and is shared by every subclass that does not override the method.
    return new NamedAlgorithm("RC4");
  }

  /**
   * Returns a copy of the current cipher state.
   */
  public abstract byte[] getState();

  /**
   * Always returns true for stream ciphers.
   */
  public boolean hasPendingData() {
    // This returns true unconditionally, whatever has been processed so far.
    return true;
  }

  /**
   * Finishes the current multi-step encryption/decryption operation.
   * Since stream ciphers do not perform padding, this method returns null.
   */
  public byte[] doFinal() {
    // Callers of doFinal() must be prepared to receive null.
    return null;
  }

  /**
   * Finishes the current multi-step encryption/decryption operation.
   * Since stream ciphers do not perform padding, this method effectively
   * does nothing.
   */
  public int doFinal(byte[] out, int outOff) {
    // Nothing is written to out, and zero bytes are reported.
    return 0;
  }

}
