package crypto.dsa;

import crypto.core.Algorithmic;
import crypto.core.SignatureVerifier;

import java.math.BigInteger;

/** A public key for the DSA algorithm. */
public interface DsaPublicKey extends SignatureVerifier, Algorithmic {
  /** Retrieves the public key value. */
  BigInteger getY();

  /** Returns the public key value in big-endian byte array form. */
  byte[] getEncoded();
}
