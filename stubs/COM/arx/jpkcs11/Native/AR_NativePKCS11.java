/*
 * Stand-in for the PKCS#11 token library (a device driver that cannot be had here).
 * Each token is a PKCS#12 key store file in the folder named by the system property
 * "pkcs11.tokens" (default "tokens"); see AR_JPKCS11.
 */
package COM.arx.jpkcs11.Native;

import COM.arx.jpkcs11.AR_JPKCS11;
import COM.arx.jpkcs11.AR_JPKCS11Info;
import COM.arx.jpkcs11.AR_JPKCS11Slot;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AR_NativePKCS11 extends AR_JPKCS11 {
  private final File folder;

  public AR_NativePKCS11(File folder) {
    this.folder = folder;
  }

  public AR_JPKCS11Info getInfo() {
    return new AR_JPKCS11Info();
  }

  /** The slots of the files there now, in file name order: a removed token has none. */
  public AR_JPKCS11Slot[] getSlotList(boolean tokenPresent) {
    // Ignores tokenPresent; an empty slot, which PKCS#11 may list, never appears.
    File[] files = folder.listFiles();
    if (files == null) files = new File[0];
    Arrays.sort(files);
    List<AR_JPKCS11Slot> result = new ArrayList<AR_JPKCS11Slot>();
    for (File f : files) {
      if (f.isFile()) result.add(new AR_JPKCS11Slot(f));
    }
    return result.toArray(new AR_JPKCS11Slot[0]);
  }
}
