/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11;

public class AR_JPKCS11Info {
  public int getCryptokiVersion() {
    // Always 2.20 here, whatever the module.
    return 0x0214;
  }

  public int getLibraryVersion() {
    return 0x0100;
  }
}
