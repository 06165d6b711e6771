package crypto.dsa;

import crypto.core.SignatureScheme;

import java.math.BigInteger;

/** A private key for the DSA algorithm. */
public interface DsaPrivateKey extends DsaPublicKey, SignatureScheme {
  /** Retrieves the secret key value. */
  BigInteger getX();

  /** Retrieves the {@link crypto.dsa.DsaVerifier} that matches this key. */
  DsaPublicKey getPublicKey();

  /** Returns the secret key value in big-endian byte array form. */
  byte[] getEncodedX();
}
