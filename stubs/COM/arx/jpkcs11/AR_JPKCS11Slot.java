/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11;

import java.io.File;

/** A slot holding the token of one key store file. */
public class AR_JPKCS11Slot {
  final File file;

  public AR_JPKCS11Slot(File file) {
    this.file = file;
  }

  public AR_JPKCS11SlotInfo getInfo() {
    return new AR_JPKCS11SlotInfo(file.exists());
  }

  public AR_JPKCS11TokenInfo getTokenInfo() throws AR_JPKCS11Exception {
    if (!file.exists()) throw new AR_JPKCS11Exception("token not present");
    return new AR_JPKCS11TokenInfo(file.getName());
  }

  public AR_JPKCS11Mechanism[] getMechanismList() {
    return new AR_JPKCS11Mechanism[] { new AR_JPKCS11Mechanism_RSA_X_509() };
  }

  public AR_JPKCS11Session openSession(int flags, Object application, Object notify) throws AR_JPKCS11Exception {
    if (!file.exists()) throw new AR_JPKCS11Exception("token not present");
    return new AR_JPKCS11Session(this);
  }
}
