package crypto.primes;

import java.math.BigInteger;
import java.util.Random;

/** Prime number generation and testing. */
public class Primes {
  /** These small prime numbers are used in prime number testing. */
  public static int[] primes = {
    3,   5,   7,   11,  13,  17,  19,  23,  29,  31,  37,  41,  43,  47,  53,
    59,  61,  67,  71,  73,  79,  83,  89,  97,  101, 103, 107, 109, 113, 127,
    131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197, 199,
    211, 223, 227, 229, 233, 239, 241, 251
  };

  /** Same as {@link primes} but in BigInteger format, for convenience. */
  public static BigInteger[] smallPrimes = new BigInteger[primes.length];

  static {
    for (int i = 0; i < primes.length; i++)
      smallPrimes[i] = BigInteger.valueOf(primes[i]);
  }

  /** Number of times we do the Miller-Rabin test to see if something is
   * probably prime before failing it.
   */
  protected static int millerRabinRounds = 4;

  public static final BigInteger ONE = BigInteger.valueOf(1);
  public static final BigInteger TWO = BigInteger.valueOf(2);

  /** Tests a number against {@link smallPrimes}, and returns true if any of
   * those numbers divide into the parameter evenly.
   */
  public static boolean hasSmallFactor(BigInteger r) {
    // 2 is not in the table, so even numbers pass this test. A value equal to one of these primes
    // counts as having a factor.
    for (int i = 0; i < primes.length; i++) {
      if (r.mod(smallPrimes[i]).signum() == 0) return true;
    }
    return false;
  }

  /** Generates a random prime number of <code>lgNumBits</code> length.
   * It uses the sharedRandom generator from {@link KeyUtil}.
   */
  public static BigInteger generatePrime(int lgNumBits) {
    return generatePrime(lgNumBits, KeyUtil.getSharedRandom());
  }

  /** Generates a random prime number of <code>lgNumBits</code> length.
   * It uses the given random number generator to generate.
   */
  public static BigInteger generatePrime(int lgNumBits, Random rand) {
    // Setting the top bit makes the start value exactly lgNumBits bits long.
    BigInteger r = new BigInteger(lgNumBits, rand).setBit(lgNumBits - 1);
    return nextPrime(r);
  }

  /** Returns the next prime number after the given number.
   * Shortcut for searchPrime(r, TWO, null).
   */
  public static BigInteger nextPrime(BigInteger r) {
    // Step 2 keeps the candidate odd after searchPrime sets bit 0.
    return searchPrime(r, TWO, null);
  }

  /** Returns either the given number or smallest prime larger than the
   * given number, such that prime <= num + incr * n for some positive
   * integer n.
   */
  public static BigInteger searchPrime(BigInteger r, BigInteger incr) {
    return searchPrime(r, incr, null);
  }

  /** Returns either the given number or smallest prime larger than the
   * given number, such that prime <= num + incr * n for some positive
   * integer n, subject to the constraint that it be coprime to the given
   * second parameter. When it finds a parameter between num and num + 
   * incr * n that is prime, the function tests to ensure that that number
   * is coprime to the given second parameter before returning the number.
   */
  public static BigInteger searchPrime(BigInteger r, BigInteger incr, 
				       BigInteger coprimeTo) {
    // When true, the gcd check runs before the primality test rather than after it.
    boolean isCoprime = false;

    // If we have a small 'coprime' value, the gcd is cheap, so it's
    // faster to filter the values on it before testing for primality.
    if (coprimeTo != null && coprimeTo.bitLength() < 9)
      isCoprime = true;
    // An even start is rounded up by one; an odd start is kept.
    r = r.setBit(0); // Make it odd.
    // A negative incr can drive r below zero, which ends the search with null.
    while (r.signum() >= 0) {
      // For odd r, r.clearBit(0) is r - 1, so the check is gcd(coprimeTo, r - 1) = 1.
      if (!isCoprime || coprimeTo.gcd(r.clearBit(0)).equals(ONE)) 
	if (isProbablePrime(r))
	  if (isCoprime || coprimeTo == null || 
	      coprimeTo.gcd(r.clearBit(0)).equals(ONE))
	    return r;
      r = r.add(incr);
    }

    // Ceased to be positive; no prime number could be generated.
    return null;
  }    

  /** Generates a strong prime of <code>lgBits</code> bits, using the
   * shared random generator. The prime minus one is coprime to the
   * given public key.
   */
  public static BigInteger generateStrongPrime(int lgBits,BigInteger publicKey) {
    return generateStrongPrime(lgBits, publicKey, KeyUtil.getSharedRandom());
  }


  /** Generates a strong prime: the result minus one has a large prime
   * factor p (where p - 1 itself has a large prime factor), the result
   * plus one has a large prime factor q, and the result minus one is
   * coprime to the given public key.
   * @param lgBits The number of bits of the prime number desired.
   */
  public static BigInteger generateStrongPrime(int lgBits, 
					    BigInteger publicKey, 
					    Random myRandom) {
    BigInteger N, p, q;
    BigInteger z, Y, W, X;
    BigInteger r, big2;
   
    // Retries with new draws if the downward search passes zero or the result loses its top bit.
    do {
      // r is twice a prime of about lgBits/2 - 14 bits.
      r = nextPrime(new BigInteger(lgBits / 2 - 14, myRandom)
		    .setBit(lgBits / 2 - 15)).shiftLeft(1);
      // r is even, so setBit(0) gives r + 1. Stepping by r keeps p ≡ 1 mod r, so p - 1 has that
      // large prime factor.
      p = searchPrime(r.setBit(0), r);
      q = nextPrime(new BigInteger(lgBits / 2 - 6, myRandom)
		    .setBit(lgBits / 2 - 7));

      N = p.multiply(q);

      // Y is 1 mod p and 0 mod q; W is 1 mod q and 0 mod p.
      Y = q.modPow(p.subtract(ONE),N);
      W = p.modPow(q.subtract(ONE),N);

      // 2^lgBits minus its remainder is the largest multiple of N not above it. Subtracting N and
      // adding Y - W (each below N) keeps X under 2^lgBits, with X ≡ 1 mod p and X ≡ -1 mod q.
      big2 = ONE.shiftLeft(lgBits);  // Need bignum 2^lgBits
      X = big2.subtract(big2.mod(N))
	.subtract(N)
	.add(Y).subtract(W);
			
      // N is odd, so subtracting it makes X odd without changing its residues.
      if (!X.testBit(0)) X = X.subtract(N);

      // Stepping down by 2N keeps X odd and keeps its residues, so z - 1 is divisible by p and z +
      // 1 by q.
      z = searchPrime(X, N.shiftLeft(1).negate(), publicKey);
    } while (z == null || (!z.testBit(lgBits - 1)));
    return z;
  }
	
  /** Tries to determine if the input number may be prime. First runs the
   * number instantly thru a small-numbers test, then does a Miller-Rabin
   * test on the input to see if it's probably prime.
   */
  public static boolean isProbablePrime(BigInteger r) {
    return (!hasSmallFactor(r) && passesMillerRabin(r));
  }

  /** Run the Miller-Rabin test on a number to see if it's probably prime. */
  public static boolean passesMillerRabin(BigInteger n) {
    int i, j, s;
    BigInteger s2, m, a, b;


    // For odd n, n - 1 = 2^s * m with m odd. For example, n = 13 gives 12 = 4 * 3, so s = 2 and m
    // = 13 >> 2 = 3.
    s = n.clearBit(0).getLowestSetBit();
    m = n.shiftRight(s);

    for (i = 0; i < millerRabinRounds; i++) {
      // The base lies in [2, 2^(bits-2) + 1], which is always below n.
      a = new BigInteger(n.bitLength() - 2, KeyUtil.getSharedRandom())
	     .add(TWO);
      b = a.modPow(m,n);
      // b == 1 passes this round. Otherwise b must reach n - 1 within s squarings.
      if (!b.equals(ONE)) {
	s2 = n.subtract(ONE);
	for (j = 0; j < s; j++) {
	  if (b.equals(s2)) break;
	  else b = b.multiply(b).mod(n);
	}
	// n - 1 was never reached, so a witnesses that n is composite.
	if (j == s) return false;
      }
    }

    return true;
  }

}
