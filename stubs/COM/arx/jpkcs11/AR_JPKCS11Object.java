/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11;

import java.security.Key;
import java.security.cert.Certificate;

/** A certificate or a private key of a token; its label and id are the key store alias. */
public class AR_JPKCS11Object {
  public static final int AR_JPKCS11_CLASS_CERTIFICATE = 1;
  public static final int AR_JPKCS11_CLASS_PRIVATE_KEY = 3;

  final int objectClass;
  final String alias;
  final Certificate certificate;
  final Key key;

  AR_JPKCS11Object(int objectClass, String alias, Certificate certificate, Key key) {
    this.objectClass = objectClass;
    this.alias = alias;
    this.certificate = certificate;
    this.key = key;
  }

  public Object getAttributeValue(int type) throws AR_JPKCS11Exception {
    try {
      switch (type) {
        case 0: return Integer.valueOf(objectClass);
        case 3: return alias;
        case 17: return certificate.getEncoded();
        case 258: return alias.getBytes("UTF-8");
        default: throw new AR_JPKCS11Exception("attribute " + type + " not held");
      }
    } catch (java.io.IOException | java.security.GeneralSecurityException e) {
      throw new AR_JPKCS11Exception(e.toString());
    }
  }
}
