/*
 * Runs SecureStore and its file-backed relatives end to end. Each test formats a key file in a
 * JUnit temporary folder through format, then reopens it with fresh instances, so every check
 * reads what was written to the file and not what one object holds in memory. getIndexOf answers
 * with an int: the tests expect 0 after the right password, 4 after a wrong one, and 2 or 3 in the
 * cases traced below. Keys made by createKeyWith are read back through listKeys. DSA domain
 * parameters are generated once and kept in a static field for every test.
 */
package app.license.keys;

import static org.junit.Assert.*;

import crypto.core.Algorithmic;
import crypto.dsa.DsaParameters;
import crypto.dsa.DsaPrivateKeyImpl;
import crypto.dsa.DsaSignature;
import crypto.dsa.DsaVerifier;
import crypto.hash.Sha1Digest;
import crypto.rsa.RsaEngine;
import crypto.rsa.RsaKeyParameters;
import crypto.rsa.RsaPrivateCrtKey;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureStoreTest {
    /**
     * Public exponent used for every RSA key these tests create on media.
     */
    static final BigInteger E = BigInteger.valueOf(65537);
    /**
     * Filled lazily by dsaParams and shared by all tests in the class, so the slow 1024-bit
     * parameter generation runs at most once per JVM.
     */
    static DsaParameters dsa;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes only p, q and g from a JDK-generated DSA key pair and drops the JDK key itself.
     */
    static DsaParameters dsaParams() throws Exception {
        if (dsa == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
            gen.initialize(1024);
            DSAParams p = ((DSAPublicKey) gen.generateKeyPair().getPublic()).getParams();
            dsa = new DsaParameters(p.getP(), p.getQ(), p.getG());
        }
        return dsa;
    }

    // format and personalize as MediaKit does: importKey, applyPolicy, setCredentialsPassword
    static <T extends SecureStore> T format(T store, int expiration, boolean mustChange, int attempts) throws Exception {
        // Each personalization step must return true, so a broken step fails here and not later as
        // a puzzling login result.
        assertTrue(store.importKey(new SecretKey(4, expiration, mustChange, attempts, 0)));
        assertTrue(store.applyPolicy());
        assertTrue(store.setCredentialsPassword(new Credentials("user1", "User One"), "secret"));
        return store;
    }

    /**
     * Every single-file test uses this name under its own temporary folder, so each starts with no
     * file; tests that need a second file build another name.
     */
    String path() {
        return new File(tmp.getRoot(), "media.key").getPath();
    }

    @Test
    public void formattedMediaLogsInAndLocksAfterTheAllowedAttempts() throws Exception {
        // With attempts set to 4 this runs one good login, a logout, four wrong tries that each
        // return 4, and then the right password, which now yields 3 and not 0.
        format(new SecureStore(path()), 0, false, 4);
        SecureStore store = new SecureStore(path());
        assertEquals(0, store.getIndexOf("secret"));
        assertEquals("User One", store.getCredentials().getSubject());
        assertTrue(store.logout());
        // Each try uses a new instance, so the count of failures has to be kept in the file rather
        // than in an object field.
        assertEquals(4, new SecureStore(path()).getIndexOf("wrong"));
        assertEquals(4, new SecureStore(path()).getIndexOf("wrong"));
        assertEquals(4, new SecureStore(path()).getIndexOf("wrong"));
        assertEquals(4, new SecureStore(path()).getIndexOf("wrong"));
        assertEquals(3, new SecureStore(path()).getIndexOf("secret"));
    }

    @Test
    public void rsaKeysOfEachSizeSignAndReadBack() throws Exception {
        // The block is one byte shorter than the modulus (1024 bits gives 127 bytes), so its value
        // stays below the modulus and survives the raw RSA round trip.
        for (int bits : new int[] { 512, 768, 1024 }) {
            String p = new File(tmp.getRoot(), bits + ".key").getPath();
            SecureStore store = format(new SecureStore(p), 0, false, 5);
            assertEquals(0, store.getIndexOf("secret"));
            RsaPrivateCrtKey key = (RsaPrivateCrtKey) store.createKeyWith(new RsaKeyParameters(E, bits), new Random(), false);
            assertNotNull(key);
            byte[] block = new byte[bits / 8 - 1];
            new Random(bits).nextBytes(block);
            // The private-key operation on the raw block acts as the signature that the public
            // operation after reopening must undo.
            byte[] sig = key.decryptBytes(block);

            SecureStore reopened = new SecureStore(p);
            // Before any login the first listed key is used as an RsaEngine for the public
            // operation; after getIndexOf succeeds the same slot is cast to RsaPrivateCrtKey.
            RsaEngine pub = (RsaEngine) reopened.listKeys()[0];
            // Compared as unsigned BigIntegers so that a leading zero byte present in one array
            // and absent in the other does not fail the check.
            assertEquals(new BigInteger(1, block), new BigInteger(1, pub.processBlock(sig)));
            assertEquals(0, reopened.getIndexOf("secret"));
            RsaPrivateCrtKey again = (RsaPrivateCrtKey) reopened.listKeys()[0];
            assertEquals(key.getModulus(), again.getModulus());
            // Raw RSA is deterministic, so the reloaded private key must produce exactly the same
            // output for the same block.
            assertEquals(new BigInteger(1, sig), new BigInteger(1, again.decryptBytes(block)));
        }
    }

    @Test
    public void dsaKeySignsAndReadsBack() throws Exception {
        SecureStore store = format(new SecureStore(path()), 0, false, 5);
        assertEquals(0, store.getIndexOf("secret"));
        // Given DsaParameters, createKeyWith returns a DsaPrivateKeyImpl, so the key type follows
        // the parameter object passed in.
        DsaPrivateKeyImpl key = (DsaPrivateKeyImpl) store.createKeyWith(dsaParams(), new Random(), false);
        byte[] hash = new Sha1Digest().digest("data".getBytes());
        DsaSignature sig = (DsaSignature) key.sign(hash);

        SecureStore reopened = new SecureStore(path());
        DsaVerifier pub = (DsaVerifier) reopened.listKeys()[0];
        assertTrue(pub.verify(hash, sig));
        assertEquals(0, reopened.getIndexOf("secret"));
        DsaPrivateKeyImpl again = (DsaPrivateKeyImpl) reopened.listKeys()[0];
        // DSA signatures are randomized, so the reloaded key is matched on its private value x
        // rather than by signing again.
        assertEquals(key.getX(), again.getX());
    }

    @Test
    public void changedPasswordReplacesTheOldOneAndKeepsTheKeys() throws Exception {
        SecureStore store = format(new SecureStore(path()), 0, false, 5);
        assertEquals(0, store.getIndexOf("secret"));
        RsaPrivateCrtKey key = (RsaPrivateCrtKey) store.createKeyWith(new RsaKeyParameters(E, 512), new Random(), false);
        // loginWithPassword(old, new) sets a new password. Afterwards the old one returns 4 like
        // any wrong password, and the new one returns 0.
        assertTrue(new SecureStore(path()).loginWithPassword("secret", "newpass"));
        assertEquals(4, new SecureStore(path()).getIndexOf("secret"));
        SecureStore reopened = new SecureStore(path());
        assertEquals(0, reopened.getIndexOf("newpass"));
        // The same prime p shows that the stored key survived the password change.
        assertEquals(key.getP(), ((RsaPrivateCrtKey) reopened.listKeys()[0]).getP());
        assertFalse(new SecureStore(path()).loginWithPassword("wrong", "other"));
        // passwords past 16 bytes are set and checked in full
        assertTrue(new SecureStore(path()).loginWithPassword("newpass", "a-passphrase-of-20ch"));
        // This guess matches the password just set in its first 18 of 20 characters, so only a
        // comparison that reaches past byte 16 can reject it.
        assertEquals(4, new SecureStore(path()).getIndexOf("a-passphrase-of-20xx"));
        assertEquals(0, new SecureStore(path()).getIndexOf("a-passphrase-of-20ch"));
    }

    @Test
    public void unformattedOrDamagedMediaListsNoKeys() throws Exception {
        SecureStore store = new SecureStore(path());
        // On a path that has never been formatted, listKeys returns null rather than an array.
        assertNull(store.listKeys());
        format(store, 0, false, 5);
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(path(), "rw")) {
            file.seek(512 + 40); // a damaged credentials record
            file.write(0x5a);
        }
        // After one byte is overwritten, listKeys still returns an array, but its first slot is
        // null.
        assertNull(new SecureStore(path()).listKeys()[0]);
    }

    @Test
    public void certificateSignedByACertifierReadsBackValid() throws Exception {
        SecureStore store = format(new SecureStore(path()), 0, false, 5);
        assertEquals(0, store.getIndexOf("secret"));
        RsaPrivateCrtKey key = (RsaPrivateCrtKey) store.createKeyWith(new RsaKeyParameters(E, 1024), new Random(), false);
        // The certifier key is never stored on the media. The certificate must validate against
        // its public half and fail against a freshly generated unrelated key.
        RsaPrivateCrtKey certifier = new RsaPrivateCrtKey(E, 1024);
        ArSignature cert = new ArSignature(store.getCredentials(), new Credentials("ca", "Certifier"), key.getBasicKey());
        // encodeFor signs the certificate with the certifier, and it must give a non-null result
        // before the certificate is stored.
        assertNotNull(cert.encodeFor(certifier));
        assertTrue(store.storeCertificate(cert));

        Certificate read = new SecureStore(path()).listCertificates()[0];
        assertEquals(Certificate.RSA_PROPRIETARY, read.getLabel());
        assertTrue(read.isValidFor(certifier.getBasicKey()));
        assertFalse(read.isValidFor(new RsaPrivateCrtKey(E, 1024).getBasicKey()));
    }

    @Test
    public void expiryAfter2027IsNotExpiredButAForcedChangeIs() throws Exception {
        // An expiration value of 700 still allows a normal login, which returns 0. A second file
        // formatted with mustChange set returns 2 until loginWithPassword sets a new password;
        // after that the new password returns 0.
        format(new SecureStore(path()), 700, false, 5);
        assertEquals(0, new SecureStore(path()).getIndexOf("secret"));
        String other = new File(tmp.getRoot(), "forced.key").getPath();
        format(new SecureStore(other), 0, true, 5);
        assertEquals(2, new SecureStore(other).getIndexOf("secret"));
        assertTrue(new SecureStore(other).loginWithPassword("secret", "changed"));
        assertEquals(0, new SecureStore(other).getIndexOf("changed"));
    }

    @Test
    public void fileMediaOpensReadOnlyAndLogsIn() throws Exception {
        SecureStore store = format(new SecureStore(path()), 0, false, 5);
        assertEquals(0, store.getIndexOf("secret"));
        store.createKeyWith(new RsaKeyParameters(E, 512), new Random(), false);
        // FileMedia opened on the same file accepts the password and lists the private key, but
        // createKeyWith must throw AuthException.
        FileMedia media = new FileMedia(path());
        assertEquals(0, media.getIndexOf("secret"));
        Algorithmic[] keys = media.listKeys();
        assertTrue(keys[0] instanceof RsaPrivateCrtKey);
        try {
            media.createKeyWith(new RsaKeyParameters(E, 512), new Random(), false);
            fail();
        } catch (AuthException expected) {
        }
        assertEquals(4, new FileMedia(path()).getIndexOf("wrong"));
    }

    @Test
    public void disketteKeyStoreUsesTheDriveFolder() throws Exception {
        // DisketteKeyStore gets the drive name "a:" and the test expects its file at
        // a:\keyfile.key. The file is deleted before and after the test so no run sees state left
        // by an earlier one.
        File drive = new File("a:\\"), keyFile = new File("a:\\keyfile.key");
        assertTrue(drive.mkdir() || drive.isDirectory());
        try {
            keyFile.delete();
            format(new DisketteKeyStore("a:"), 0, false, 5);
            assertEquals(0, new DisketteKeyStore("a:").getIndexOf("secret"));
            assertEquals(4, new DisketteKeyStore("a:").getIndexOf("wrong"));
        } finally {
            keyFile.delete();
            drive.delete();
        }
    }
}
