/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11;

public class AR_JPKCS11TokenInfo {
  private final String label;

  AR_JPKCS11TokenInfo(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
