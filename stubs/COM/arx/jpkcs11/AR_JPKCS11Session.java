/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A session on one token. Certificates are read without login; private keys only after login
 * with the PIN, which is the key store password.
 */
public class AR_JPKCS11Session {
  private final AR_JPKCS11Slot slot;
  private String pin;
  private List<AR_JPKCS11Object> found;
  private RSAPrivateKey decryptKey;

  AR_JPKCS11Session(AR_JPKCS11Slot slot) {
    this.slot = slot;
  }

  private KeyStore load(String password) throws AR_JPKCS11Exception {
    if (!slot.file.exists()) throw new AR_JPKCS11Exception("token not present");
    try (InputStream in = new FileInputStream(slot.file)) {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(in, password == null ? null : password.toCharArray());
      return ks;
    } catch (Exception e) {
      throw new AR_JPKCS11Exception(e.toString());
    }
  }

  public String getInfo() throws AR_JPKCS11Exception {
    load(null);
    return slot.file.getName() + (pin != null ? " user" : " public");
  }

  /** Checks the PIN by opening every private key with it. */
  public void login(int userType, String pin) throws AR_JPKCS11Exception {
    KeyStore ks = load(pin);
    try {
      for (String alias : Collections.list(ks.aliases())) {
        if (ks.isKeyEntry(alias)) ks.getKey(alias, pin.toCharArray());
      }
    } catch (Exception e) {
      throw new AR_JPKCS11Exception("PIN incorrect");
    }
    // The PIN is kept per session here; in PKCS#11 all sessions with a token share one login
    // state.
    this.pin = pin;
  }

  /** Rewrites the key store under the new PIN, certificates still readable without it. */
  public void setPIN(String oldPin, String newPin) throws AR_JPKCS11Exception {
    KeyStore ks = load(oldPin);
    try {
      for (String alias : Collections.list(ks.aliases())) {
        if (ks.isKeyEntry(alias)) {
          ks.setKeyEntry(alias, ks.getKey(alias, oldPin.toCharArray()), newPin.toCharArray(), ks.getCertificateChain(alias));
        }
      }
      // These stay set for the whole JVM, which a real C_SetPIN never touches.
      System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
      System.setProperty("keystore.pkcs12.macAlgorithm", "NONE");
      try (OutputStream out = new FileOutputStream(slot.file)) {
        ks.store(out, newPin.toCharArray());
      }
    } catch (Exception e) {
      throw new AR_JPKCS11Exception("PIN incorrect");
    }
    pin = newPin;
  }

  public void logout() throws AR_JPKCS11Exception {
    if (pin == null) throw new AR_JPKCS11Exception("not logged in");
    pin = null;
  }

  public void close() {
    pin = null;
  }

  /** Matches the class (attribute 0) and, when given, the id (attribute 258). */
  public void findObjectsInit(AR_JPKCS11ObjectAttribute[] template) throws AR_JPKCS11Exception {
    KeyStore ks = load(pin);
    found = new ArrayList<AR_JPKCS11Object>();
    try {
      for (String alias : Collections.list(ks.aliases())) {
        AR_JPKCS11Object cert = new AR_JPKCS11Object(AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE, alias, ks.getCertificate(alias), null);
        if (ks.getCertificate(alias) != null && matches(cert, template)) found.add(cert);
        if (pin != null && ks.isKeyEntry(alias)) {
          AR_JPKCS11Object key = new AR_JPKCS11Object(AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY, alias, null, ks.getKey(alias, pin.toCharArray()));
          if (matches(key, template)) found.add(key);
        }
      }
    } catch (Exception e) {
      throw new AR_JPKCS11Exception(e.toString());
    }
  }

  private static boolean matches(AR_JPKCS11Object object, AR_JPKCS11ObjectAttribute[] template) throws Exception {
    for (AR_JPKCS11ObjectAttribute a : template) {
      // Every other template attribute is ignored; PKCS#11 matches all of them.
      if (a.type == 0 && ((Number) a.value).intValue() != object.objectClass) return false;
      if (a.type == 258 && !Arrays.equals((byte[]) a.value, (byte[]) object.getAttributeValue(258))) return false;
    }
    return true;
  }

  public AR_JPKCS11Object[] findObjects(int max) throws AR_JPKCS11Exception {
    if (found == null) throw new AR_JPKCS11Exception("no search");
    // Each call gives the same first results; C_FindObjects in PKCS#11 goes on past those already
    // returned.
    return found.subList(0, Math.min(max, found.size())).toArray(new AR_JPKCS11Object[0]);
  }

  public void findObjectsFinal() {
    found = null;
  }

  public void decryptInit(AR_JPKCS11Mechanism mechanism, AR_JPKCS11Object key) throws AR_JPKCS11Exception {
    if (mechanism == null || mechanism.getType() != 3 || !(key.key instanceof RSAPrivateKey)) {
      throw new AR_JPKCS11Exception("mechanism or key invalid");
    }
    decryptKey = (RSAPrivateKey) key.key;
  }

  /** Raw RSA with the private key; the result's bytes without leading zeros, from outOff. */
  public int decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws AR_JPKCS11Exception {
    if (decryptKey == null || !slot.file.exists()) throw new AR_JPKCS11Exception("no decrypt operation");
    BigInteger m = new BigInteger(1, Arrays.copyOfRange(in, off, off + len))
        .modPow(decryptKey.getPrivateExponent(), decryptKey.getModulus());
    byte[] result = m.toByteArray();
    int skip = 0;
    while (skip < result.length - 1 && result[skip] == 0) skip++;
    System.arraycopy(result, skip, out, outOff, result.length - skip);
    decryptKey = null;
    return result.length - skip;
  }
}
