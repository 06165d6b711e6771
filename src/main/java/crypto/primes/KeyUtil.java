package crypto.primes;

import java.security.SecureRandom;
import java.util.Random;

/** Some handy functions common to prime key manipulation methods. */
public abstract class KeyUtil {
  /** Random number generator. */
  protected static Random sharedRandom;

  /** Retrieve the shared random generator. */
  public static Random getSharedRandom() {
    // Created on the first call. Every later call returns the same generator.
    if (sharedRandom == null) sharedRandom = new SecureRandom();
    return sharedRandom;
  }
}
