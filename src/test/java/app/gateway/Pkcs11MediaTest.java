/*
 * PKCS#11 media are run against token files: each token is a PKCS#12 keystore in the folder named
 * by the pkcs11.tokens system property. tokensFolder builds two tokens once per JVM and sets the
 * property on every call, so TunnelTest can use the same tokens. The tests cover TokenReader
 * listing and lookup, MediaKit login, signing, PIN change and error codes, and MediaGuard once a
 * token file is deleted.
 */
package app.gateway;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pkcs11MediaTest {
    static TemporaryFolder tmp = new TemporaryFolder();
    static File tokens;

    /** A token as the stand-in reads it: a PKCS#12 file made with keytool, certificates unprotected. */
    static void makeToken(File file, String alias, String pin) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        // The store and key passwords are both the PIN. The two NONE properties leave the file
        // without a MAC and its certificates unencrypted, so certificate can load it with no
        // password.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "1024",
                "-dname", "CN=" + alias, "-validity", "365", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", pin, "-keypass", pin, "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE",
                "-J-Dkeystore.pkcs12.macAlgorithm=NONE").inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    static File tokensFolder() throws Exception {
        // The static field keeps one folder for every test class in the JVM. TemporaryFolder is
        // not used as a rule here, so nothing deletes it after a test.
        if (tokens == null) {
            tmp.create();
            tokens = tmp.newFolder("tokens");
            makeToken(new File(tokens, "card1"), "alice", "123456");
            makeToken(new File(tokens, "card2"), "bob", "567890");
        }
        System.setProperty("pkcs11.tokens", tokens.getPath());
        return tokens;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        tokensFolder();
    }

    static X509Certificate certificate(File token, String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(token)) {
            // A null password skips the integrity check, which works because makeToken wrote no
            // MAC.
            ks.load(in, null);
        }
        return (X509Certificate) ks.getCertificate(alias);
    }

    @Test
    public void tokenReaderListsTheTokensWithLabelsAndIds() {
        TokenReader reader = new TokenReader();
        String aliceId = MediaKit.bytesToHex("alice".getBytes());
        // Each token is listed as token, tokenNum, label and id pairs, each followed by '&'. The
        // id is the hex of the alias bytes, and tokens are numbered from 0 in the order the test
        // expects.
        assertEquals("token=card1&tokenNum=0&label=alice&id=" + aliceId + "&token=card2&tokenNum=1&label=bob&id="
                + MediaKit.bytesToHex("bob".getBytes()) + "&", reader.getTokenList());
        assertEquals(1, reader.getTokenNumber("card2"));
        assertEquals(aliceId, reader.getTokenId("card1", "alice"));
        // An unknown label or token gives an empty id; an unknown token gives number -1.
        assertEquals("", reader.getTokenId("card1", "bob"));
        assertEquals("", reader.getTokenId("card9", "bob"));
        assertEquals(-1, reader.getTokenNumber("card9"));
    }

    @Test
    public void mediaKitLogsInSignsAndChangesThePin() throws Exception {
        String bobId = MediaKit.bytesToHex("bob".getBytes());
        // Token number 1 is card2, found by the hex id of its alias. A wrong PIN fails with 41.
        MediaKit kit = new MediaKit(MediaKit.PKCS11_MEDIA, "", 1, bobId);
        try {
            kit.login("000000");
            fail();
        } catch (GatewayErrors.GatewayException e) {
            assertEquals(41, e.getErrorCode());
        }
        kit.login("567890");
        X509Certificate cert = certificate(new File(tokens, "card2"), "bob");
        assertArrayEquals(cert.getEncoded(), kit.getCertificateBytes());
        assertEquals(MediaKit.CERT_TYPE_X509, kit.getCertificateType());

        RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
        for (String text : new String[] { "one", "two", "three" }) {
            byte[] sig = new byte[128];
            MediaKit.hexToBytes(kit.signString(text), sig);
            // Token signatures use the same block layout as file RSA media and are checked with
            // the certificate's exponent and modulus.
            MediaKitTest.assertRsaSignature(new crypto.rsa.RsaEngine(pub.getPublicExponent(), pub.getModulus()), text, sig);
        }
        kit.logout();
        try {
            // An id that matches no object fails only when the certificate is read, with code 50
            // and this text.
            new MediaKit(MediaKit.PKCS11_MEDIA, "", 1, MediaKit.bytesToHex("nobody".getBytes())).getCertificateBytes();
            fail();
        } catch (GatewayErrors.GatewayException e) {
            assertEquals(50, e.getErrorCode());
            assertEquals("PKCS11 Media - Locate object problem", e.getErrorText());
        }

        // The PIN is changed and then set back, because TunnelTest logs in to this token with the
        // original PIN. A wrong old PIN gives 29.
        kit.changePassword("567890", "876543");
        new MediaKit(MediaKit.PKCS11_MEDIA, "876543", "", 1, bobId).logout();
        kit.changePassword("876543", "567890");
        try {
            kit.changePassword("000000", "111111");
            fail();
        } catch (GatewayErrors.GatewayException e) {
            assertEquals(29, e.getErrorCode());
        }
    }

    @Test
    public void mediaGuardReportsARemovedTokenAsAbsent() throws Exception {
        File extra = new File(tokens, "card3");
        makeToken(extra, "carol", "654321");
        // checkToken(0, 2) is false while card3 exists and true once its file is gone;
        // checkToken(0, 0) stays false while card1 remains.
        assertFalse(MediaGuard.checkToken(0, 2));
        assertTrue(extra.delete());
        assertTrue(MediaGuard.checkToken(0, 2));
        assertFalse(MediaGuard.checkToken(0, 0));
    }
}
