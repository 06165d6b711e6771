/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11;

/** An attribute type (0 class, 3 label, 17 value, 258 id) and its value. */
public class AR_JPKCS11ObjectAttribute {
  final int type;
  Object value;

  public AR_JPKCS11ObjectAttribute(int type) {
    this.type = type;
  }

  public AR_JPKCS11ObjectAttribute(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public void setByteArrayAttributeValue(byte[] value) {
    this.value = value.clone();
  }

  public byte[] getByteArrayAttributeValue() {
    return ((byte[]) value).clone();
  }

  public String getStringAttributeValue() {
    return (String) value;
  }
}
