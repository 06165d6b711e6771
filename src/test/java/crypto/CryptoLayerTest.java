/*
 * Checks the project's ciphers, digests, RSA, DSA and Diffie-Hellman classes against the JDK's own
 * providers or against published vectors. Inputs come from bytes, which uses java.util.Random with
 * a fixed seed, so every run works on the same keys and data. jdk encrypts one buffer in a single
 * call with a named JCE transformation to supply the expected output. The tests share no state.
 */
package crypto;

import static org.junit.Assert.*;

import app.crypto.des.DesCipher;
import app.crypto.des.DoubleDesCipher;
import app.crypto.des.RC4;
import app.crypto.dh.DhAgreement;
import app.crypto.dh.DhParameters;
import crypto.core.PKCS7Padding;
import crypto.core.PaddedBlockCipher;
import crypto.dsa.DsaParameters;
import crypto.dsa.DsaPrivateKeyImpl;
import crypto.dsa.DsaSignature;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import crypto.rsa.RsaKeyParameters;
import crypto.rsa.RsaPrivateCrtKey;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CryptoLayerTest {
    /**
     * A fixed seed makes the output repeatable; for example, bytes(8, 2) gives the same 8 bytes on
     * every call.
     */
    private static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Encrypts in one doFinal with a raw SecretKeySpec, so the result includes any padding that
     * the named transformation adds.
     */
    private static byte[] jdk(String alg, String keyAlg, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(alg);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlg));
        return c.doFinal(data);
    }

    @Test
    public void desAndTwoKeyTripleDesMatchTheJdkBothWays() throws Exception {
        byte[] key = bytes(16, 1), block = bytes(8, 2);
        // With offset 0 the test expects DesCipher to use the first 8 bytes of the 16-byte key,
        // matching JDK DES run on copyOf(key, 8).
        DesCipher des = new DesCipher(key, 0);
        byte[] expected = jdk("DES/ECB/NoPadding", "DES", java.util.Arrays.copyOf(key, 8), block);
        assertArrayEquals(expected, des.encrypt(block));
        assertArrayEquals(block, des.decrypt(expected));
        // published vector: key 133457799BBCDFF1, 0123456789ABCDEF -> 85E813540F0AB405
        DesCipher vector = new DesCipher(new BigInteger("133457799BBCDFF1", 16).toByteArray());
        assertEquals("85e813540f0ab405",
                new BigInteger(1, vector.encrypt(new BigInteger("0123456789ABCDEF", 16).toByteArray())).toString(16));

        // JDK DESede needs 24 bytes, so the two-key form is written out as K1 K2 K1: bytes 0–15 of
        // the key followed by bytes 0–7 again.
        byte[] k3 = new byte[24];
        System.arraycopy(key, 0, k3, 0, 16);
        System.arraycopy(key, 0, k3, 16, 8);
        DoubleDesCipher ede = new DoubleDesCipher(key);
        byte[] ede3 = jdk("DESede/ECB/NoPadding", "DESede", k3, block);
        assertArrayEquals(ede3, ede.encrypt(block));
        assertArrayEquals(block, ede.decrypt(ede3));
        // getKey must return the 16-byte two-key form, not the 24-byte expansion built for the
        // JDK.
        assertArrayEquals(key, ede.getKey());
    }

    @Test
    public void rc4MatchesTheJdkAcrossCalls() throws Exception {
        byte[] key = bytes(16, 3), data = bytes(300, 4);
        // The stream is split into calls of 100 and 200 bytes, and the keystream must carry on
        // across them to equal the single 300-byte JDK result.
        byte[] expected = jdk("ARCFOUR", "ARCFOUR", key, data);
        RC4 rc4 = new RC4(key);
        byte[] out = new byte[300];
        rc4.processBytes(data, 0, out, 0, 100);
        rc4.processBytes(data, 100, out, 100, 200);
        assertArrayEquals(expected, out);
    }

    @Test
    public void sha1AndMd5MatchTheJdkAndReset() throws Exception {
        byte[] data = bytes(1000, 5);
        Digest[] ours = { new Sha1Digest(), new Md5Digest() };
        String[] names = { "SHA-1", "MD5" };
        for (int i = 0; i < 2; i++) {
            byte[] expected = MessageDigest.getInstance(names[i]).digest(data);
            // One single byte, then indices 1–500 through the offset form, then 501–999 as a
            // copied array: together the three update overloads cover all 1000 bytes.
            ours[i].update(data[0]);
            ours[i].update(data, 1, 500);
            ours[i].update(java.util.Arrays.copyOfRange(data, 501, 1000));
            assertArrayEquals(names[i], expected, ours[i].finish());
            // digest(data) right after finish must match again, which shows that finish leaves the
            // object ready for a new message.
            assertArrayEquals(names[i], expected, ours[i].digest(data));
        }
        // published vector
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                new BigInteger(1, new Sha1Digest().digest("abc".getBytes())).toString(16));
    }

    @Test
    public void rsaPrivateThenPublicRoundTripsAndReportsTheKeySize() {
        for (int bits : new int[] { 512, 1024 }) {
            // Exponent 3 with a message one byte shorter than the modulus (63 bytes for 512 bits),
            // so the private-then-public round trip recovers it.
            RsaPrivateCrtKey key = new RsaPrivateCrtKey(BigInteger.valueOf(3), bits);
            byte[] message = bytes(bits / 8 - 1, bits);
            byte[] signed = key.decryptBytes(message);
            assertEquals(new BigInteger(1, message), new BigInteger(1, key.getBasicKey().processBlock(signed)));
            assertEquals(bits, ((RsaKeyParameters) key.getAlgorithm()).getBitLength());
        }
        // getBitLength reports the size requested in the parameters without any key being
        // generated.
        assertEquals(768, new RsaKeyParameters(BigInteger.valueOf(65537), 768).getBitLength());
        // the caller's random source decides the primes
        assertEquals(new RsaPrivateCrtKey(BigInteger.valueOf(3), 512, new Random(9)).getModulus(),
                new RsaPrivateCrtKey(BigInteger.valueOf(3), 512, new Random(9)).getModulus());
    }

    @Test
    public void cbcWithPaddingRoundTripsPastAnEmptyChunk() throws Exception {
        // "hello" is 5 bytes, less than one 8-byte DES block, so processBytes emits nothing and
        // doFinal returns the single padded block that the JDK PKCS5 result must equal.
        byte[] key = bytes(8, 10), iv = bytes(8, 11), data = "hello".getBytes(), out = new byte[8];
        // The boolean chooses the direction: true here encrypts, and false for dec decrypts.
        PaddedBlockCipher enc = new PaddedBlockCipher(new DesCipher(key), iv, true, PKCS7Padding.getInstance());
        assertEquals(0, enc.processBytes(data, 0, out, 0, 5));
        byte[] ct = enc.doFinal();
        Cipher jdk = Cipher.getInstance("DES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new javax.crypto.spec.IvParameterSpec(iv));
        assertArrayEquals(jdk.doFinal(data), ct);

        PaddedBlockCipher dec = new PaddedBlockCipher(new DesCipher(key), iv, false, PKCS7Padding.getInstance());
        // A zero-length chunk yields 0. The full 8-byte block then yields the 5 plaintext bytes
        // with padding already stripped, and a further empty call and doFinal add nothing.
        assertEquals(0, dec.processBytes(ct, 0, out, 0, 0));
        assertEquals(5, dec.processBytes(ct, 0, out, 0, 8));
        assertEquals(0, dec.processBytes(ct, 8, out, 5, 0));
        assertEquals(0, dec.doFinal(out, 5));
        assertEquals("hello", new String(out, 0, 5));
    }

    @Test
    public void dsaSignatureVerifiesAndFailsOnAnotherMessage() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
        gen.initialize(1024);
        DSAParams jp = ((DSAPublicKey) gen.generateKeyPair().getPublic()).getParams();
        DsaParameters params = new DsaParameters(jp.getP(), jp.getQ(), jp.getG());
        DsaPrivateKeyImpl key = new DsaPrivateKeyImpl(params);
        byte[] hash = new Sha1Digest().digest("message".getBytes());
        DsaSignature sig = (DsaSignature) key.sign(hash);
        // The test treats getEncoded as r in bytes 0–19 and s in bytes 20–39; rebuilding a
        // signature from those halves checks that the encoding round-trips.
        DsaSignature copy = new DsaSignature(java.util.Arrays.copyOf(sig.getEncoded(), 20),
                java.util.Arrays.copyOfRange(sig.getEncoded(), 20, 40));
        assertTrue(key.getVerifier().verify(hash, copy));
        // The hash of a different message must fail, and this time it is checked through
        // getPublicKey instead of getVerifier.
        assertFalse(key.getPublicKey().verify(new Sha1Digest().digest("other".getBytes()), copy));
    }

    @Test
    public void diffieHellmanSidesReachTheSameSecret() {
        // A 512-bit prime from seed 7 with generator 2; 512 / 8 = 64, so each public value and
        // secret fills a 64-byte buffer.
        DhParameters params = new DhParameters(BigInteger.probablePrime(512, new Random(7)), BigInteger.valueOf(2));
        DhAgreement a = new DhAgreement(params), b = new DhAgreement(params);
        byte[] pa = new byte[64], pb = new byte[64], sa = new byte[64], sb = new byte[64];
        a.writePublic(pa, 0, 64);
        b.writePublic(pb, 0, 64);
        a.writeSecret(pb, sa, 0, 64);
        b.writeSecret(pa, sb, 0, 64);
        // Each side combines its own private value with the other side's public value, so both
        // secrets must be equal and nonzero.
        assertArrayEquals(sa, sb);
        assertNotEquals(BigInteger.ZERO, new BigInteger(1, sa));
    }
}
