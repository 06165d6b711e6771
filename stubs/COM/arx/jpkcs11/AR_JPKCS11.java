/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11;

import COM.arx.jpkcs11.Native.AR_NativePKCS11;

/**
 * Entry point: one module whose slots are the key store files of the tokens folder, in file name
 * order. A file that is removed is a token that was taken out.
 */
public abstract class AR_JPKCS11 {
  public static AR_JPKCS11 getInstance(String library, Object reserved, int flags) throws AR_JPKCS11Exception {
    return new AR_NativePKCS11(new java.io.File(System.getProperty("pkcs11.tokens", "tokens")));
  }

  public static String versionToString(int version) {
    return (version >> 8) + "." + (version & 0xff);
  }
}
