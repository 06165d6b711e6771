/*
 * Tests MediaKit on file media kept in a per-test temporary folder. The tests cover creation and
 * description, wrong passwords and lock-out, password change, signatures checked against the
 * public key, certificate storage for each type, and CpkCertificate encryption. create and open
 * are shared with TunnelTest, and assertRsaSignature with Pkcs11MediaTest. code runs a block that
 * may throw and returns its GatewayException code, or -1 if nothing is thrown, so the tests can
 * compare codes directly.
 */
package app.gateway;

import static org.junit.Assert.*;

import app.gateway.GatewayErrors.GatewayException;
import crypto.dsa.DsaSignature;
import crypto.dsa.DsaVerifier;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import crypto.rsa.RsaCore;
import crypto.rsa.RsaPrivateCrtKey;
import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaKitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    static MediaKit create(byte kind, String path, byte keyType, String selfSign) throws Exception {
        // RSA media get 1024 bits and DSA media 0. The password is "secret", and the last three
        // strings are expiration "0", minimum length "4" and attempts "6", in the order
        // GatewayApplet.createMedia passes them.
        return MediaKit.createCertifiedMedia(keyType == MediaKit.KEY_TYPE_RSA ? 1024 : 0, "user1", "User One", kind,
                "secret", path, selfSign, keyType, "0", "4", "6");
    }

    static MediaKit open(String path, String password) throws Exception {
        // Token number -1 and an empty id, as GatewayApplet.login uses for file media.
        return new MediaKit(MediaKit.SOFTWARE_MEDIA, password, path, -1, "");
    }

    static byte[] hex(String s) {
        // The buffer is half the string's length, two hex digits per byte.
        byte[] b = new byte[s.length() / 2];
        MediaKit.hexToBytes(s, b);
        return b;
    }

    static int code(ThrowingRunnable r) {
        try {
            r.run();
        } catch (GatewayException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            // Any other exception fails the test, so the wrong kind of failure is never mistaken
            // for a code.
            throw new AssertionError(e);
        }
        return -1;
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    // RSA signature: 0 | data | random | MD5 of what precedes, raised to the private exponent
    static void assertRsaSignature(RsaCore pub, String text, byte[] sig) {
        byte[] block = pub.processBlock(sig);
        byte[] full = new byte[128];
        // A result shorter than 128 bytes is right-aligned into a zero-filled block, so the fixed
        // offsets below still apply.
        System.arraycopy(block, 0, full, 128 - block.length, block.length);
        // getBytes uses the platform's default charset, so the accented test string checks that
        // signString hashes text the same way.
        byte[] md5 = new Md5Digest().digest(text.getBytes());
        assertArrayEquals(md5, Arrays.copyOfRange(full, 1, 17));
        Md5Digest tail = new Md5Digest();
        // The last 16 bytes must be the MD5 of the first 112: the leading byte, the data digest
        // and the random bytes.
        tail.update(full, 0, 112);
        assertArrayEquals(tail.digest(), Arrays.copyOfRange(full, 112, 128));
    }

    @Test
    public void softwareRsaMediaIsCreatedAndDescribed() throws Exception {
        String p = path("rsa.key");
        create(MediaKit.SOFTWARE_MEDIA, p, MediaKit.KEY_TYPE_RSA, "0");
        String description = MediaKit.describeMedia(MediaKit.SOFTWARE_MEDIA, p);
        // Labels are padded to one width, so these substrings must match spaces exactly.
        assertTrue(description, description.contains("User ID    : user1"));
        assertTrue(description, description.contains("User Name  : User One"));
        assertTrue(description, description.contains("Key Size   : 1024"));
        assertTrue(description, description.contains("Cert. ID   : user1"));
        assertTrue(description, description.contains("Key Type   : RSA"));

        MediaKit kit = open(p, "secret");
        assertEquals("user1", kit.getUserId());
        assertEquals("User One", kit.getUserName());
        assertEquals(MediaKit.KEY_TYPE_RSA, kit.getKeyType());
        assertEquals(MediaKit.CERT_TYPE_RSA_PROPRIETARY, kit.getCertificateType());
        assertEquals("user1", kit.getCertifierId());
        // For a 1024-bit key the public key is the 128-byte modulus; with selfSign "0" the test
        // expects the certificate bytes to equal it and the certifier to be the user.
        byte[] modulus = hex(kit.getPublicKeyHex());
        assertEquals(128, modulus.length);
        assertArrayEquals(modulus, kit.getCertificateBytes());
        // The stored values are compared with the arguments, so minimum length 5 against the
        // stored 4 fails.
        assertTrue(kit.matchesMediaParams("0", "4", "6"));
        assertFalse(kit.matchesMediaParams("0", "5", "6"));
    }

    @Test
    public void dsaAndDisketteMediaAreCreated() throws Exception {
        String p = path("dsa.key");
        create(MediaKit.SOFTWARE_MEDIA, p, MediaKit.KEY_TYPE_DSA, "1");
        String description = MediaKit.describeMedia(MediaKit.SOFTWARE_MEDIA, p);
        assertTrue(description, description.contains("Key Type   : DSA"));
        // With selfSign "1", the description reports no certificate.
        assertTrue(description, description.contains("Cert. ID   : <No Certificate>"));
        MediaKit kit = open(p, "secret");
        assertEquals(128, kit.getPublicKeyBytes().length);
        File bare = new File("bare-name.key"); // a bare file name lands in the working folder
        try {
            create(MediaKit.SOFTWARE_MEDIA, bare.getPath(), MediaKit.KEY_TYPE_DSA, "1");
            assertTrue(bare.isFile());
        } finally {
            bare.delete();
        }
        assertEquals("KeyExpLen=1&KeyExp=01", kit.getKeyExponentString());

        // On a system without drive letters, "a:\" is just a relative name in the working folder.
        // The test creates it as a folder, and an existing one is also accepted.
        File drive = new File("a:\\"), keyFile = new File("a:\\keyfile.key");
        assertTrue(drive.mkdir() || drive.isDirectory());
        try {
            // A key file left by an earlier run is removed before the media is created.
            keyFile.delete();
            create(MediaKit.KEY_DISKETTE_MEDIA, "a:", MediaKit.KEY_TYPE_RSA, "0");
            assertTrue(MediaKit.describeMedia(MediaKit.KEY_DISKETTE_MEDIA, "a:").contains("Media Type : Key Diskette"));
            new MediaKit(MediaKit.KEY_DISKETTE_MEDIA, "secret", "a:", -1, "").signString("x");
        } finally {
            keyFile.delete();
            drive.delete();
        }
    }

    @Test
    public void loginFailsOnAWrongPasswordLocksAndChangesPassword() throws Exception {
        String p = path("login.key");
        create(MediaKit.SOFTWARE_MEDIA, p, MediaKit.KEY_TYPE_RSA, "0");
        MediaKit kit = new MediaKit(MediaKit.SOFTWARE_MEDIA, p, true);
        kit.login("secret");
        kit.logout();
        // A wrong password and an empty one give the same code, 28.
        assertEquals(28, code(() -> kit.login("wrong")));
        assertEquals(28, code(() -> kit.login("")));

        kit.changePassword("secret", "better");
        // After the change, opening with the old password fails and the new one opens.
        assertEquals(28, code(() -> open(p, "secret")));
        open(p, "better").logout();
        assertEquals(28, code(() -> kit.changePassword("wrong", "other")));

        // Six failed logins use up the attempts value "6", and their codes are ignored; after that
        // even the right password gets 42.
        for (int i = 0; i < 6; i++) {
            code(() -> kit.login("wrong"));
        }
        assertEquals(42, code(() -> kit.login("better")));
    }

    @Test
    public void signedStringsVerifyWithThePublicKey() throws Exception {
        String rsa = path("sign-rsa.key"), dsa = path("sign-dsa.key");
        create(MediaKit.SOFTWARE_MEDIA, rsa, MediaKit.KEY_TYPE_RSA, "0");
        MediaKit kit = open(rsa, "secret");
        assertRsaSignature(kit.getEncryptionKey(), "h\u00e9llo", hex(kit.signString("h\u00e9llo")));

        create(MediaKit.SOFTWARE_MEDIA, dsa, MediaKit.KEY_TYPE_DSA, "1");
        MediaKit dsaKit = open(dsa, "secret");
        byte[] sig = hex(dsaKit.signString("hello"));
        DsaVerifier pub = new DsaVerifier(MediaKit.newDsaKey(), dsaKit.getPublicKeyBytes());
        // DSA signString signs the SHA-1 of the MD5 of the text; the 40-byte signature is r and s,
        // 20 bytes each.
        byte[] hash = new Sha1Digest().digest(new Md5Digest().digest("hello".getBytes()));
        assertTrue(pub.verify(hash, new DsaSignature(Arrays.copyOf(sig, 20), Arrays.copyOfRange(sig, 20, 40))));
        // Hashing once more fails verification, which pins the number of hash stages at exactly
        // two.
        assertFalse(pub.verify(new Sha1Digest().digest(hash), new DsaSignature(Arrays.copyOf(sig, 20), Arrays.copyOfRange(sig, 20, 40))));
        // signData signs offset 1, length 5 of "xhello", that is the SHA-1 of "hello" with no MD5
        // step.
        sig = dsaKit.signData("xhello".getBytes(), 1, 5);
        hash = new Sha1Digest().digest("hello".getBytes());
        assertTrue(pub.verify(hash, new DsaSignature(Arrays.copyOf(sig, 20), Arrays.copyOfRange(sig, 20, 40))));
        // Anonymous media hold no key, so signing fails with 23.
        assertEquals(23, code(() -> new MediaKit().signData(new byte[16], 0, 16)));
    }

    @Test
    public void eachCertificateTypeIsStoredAndReadBack() throws Exception {
        String rsa = path("cert-rsa.key"), dsa = path("cert-dsa.key");
        create(MediaKit.SOFTWARE_MEDIA, rsa, MediaKit.KEY_TYPE_RSA, "1");
        create(MediaKit.SOFTWARE_MEDIA, dsa, MediaKit.KEY_TYPE_DSA, "1");
        // 128 zero bytes in hex, with each '0' replaced by '7', give 256 sevens; sig40 keeps 80
        // digits, that is 40 bytes. Each certificate type gets the signature size of its signing
        // key type.
        String sig128 = MediaKit.bytesToHex(new byte[128]).replace('0', '7');
        String sig40 = sig128.substring(0, 80);
        Object[][] cases = {
            { rsa, MediaKit.CERT_TYPE_RSA_PROPRIETARY, sig128 },
            { rsa, MediaKit.CERT_TYPE_RSA_BY_DSA, sig40 },
            { dsa, MediaKit.CERT_TYPE_DSA_PROPRIETARY, sig40 },
            { dsa, MediaKit.CERT_TYPE_DSA_BY_RSA, sig128 },
            { rsa, MediaKit.CERT_TYPE_X509, "3082000102" },
        };
        for (Object[] c : cases) {
            MediaKit kit = open((String) c[0], "secret");
            kit.putCertificate("ca", (String) c[2], (Byte) c[1]);
            MediaKit reopened = open((String) c[0], "secret");
            assertEquals("type " + c[1], c[1], reopened.getCertificateType());
            // Only as many bytes as the signature are compared from the start of the certificate
            // read back.
            assertEquals(c[2], MediaKit.bytesToHex(reopened.getCertificateBytes()).substring(0, ((String) c[2]).length()));
        }
        // The X.509 case runs last and leaves its 5 bytes in a .crt file next to the key file.
        assertEquals(new File(path("cert-rsa.crt")).length(), 5);
    }

    @Test
    public void gatewayCertificateEncryptsWithAOneByteExponent() throws Exception {
        // A 1024-bit key with public exponent 3.
        RsaPrivateCrtKey key = new RsaPrivateCrtKey(BigInteger.valueOf(3), 1024);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.write("gw\0gw\0".getBytes());
        out.writeShort(128);
        byte[] modulus = key.getModulus().toByteArray();
        // toByteArray can add a leading sign byte, so the low 128 bytes are taken from the end.
        out.write(modulus, modulus.length - 128, 128);
        out.writeShort(1);
        // Exponent length 1 was written above, so the exponent is the single byte 3, followed by
        // further certificate fields.
        out.write(new byte[] { 3, 'c', 'a', 0, 2, 0, 0 });
        CpkCertificate cert = new CpkCertificate(new DataReader(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        byte[] data = "sixteen bytes ok".getBytes();
        // Decrypting with the private key must give the 16 data bytes at offsets 1 to 16 of the
        // right-aligned block.
        byte[] block = key.decryptBytes(cert.padEncrypt(data, 16));
        byte[] full = new byte[128];
        System.arraycopy(block, 0, full, 128 - block.length, block.length);
        assertArrayEquals(data, Arrays.copyOfRange(full, 1, 17));
    }
}
