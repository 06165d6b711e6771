package app.license.keys;

import java.io.File;

/**
 * This class is an implementation of the SecureStore class that keeps the key
 * in a file on the A: or B: drive.
 * 
 */
public class DisketteKeyStore extends SecureStore {
  /**
   * Media label.
   */
  private static final String MEDIA_LABEL = "AR_KEY_DISKETTE_MEDIA";

  /**
   * Default media kind.
   */
  private static final int    KIND_DISKETTE      = 2;

  protected static final String DRIVE_A          = "a:\\";

  protected static final String DRIVE_B          = "b:\\";

  protected static final String KEY_FILE_NAME    = "keyfile.key";

  /**
   * Default constructor. Key store is initialized on A: drive. If the key file
   * does not exist, it is initialized.
   * 
   * @throws Exception
   *           if keystore initialization fails
   */
  public DisketteKeyStore() throws Exception {
    // Defaults to drive A. Fails if that drive root does not exist.
    this("a", 0);
  }

  /**
   * Constructor. Initializes the key store. If the key file does not exist on
   * the selected drive, it is initialized.
   * 
   * @param driveLetter :
   *          the drive to be used. A and B drives are taken into account.
   * @throws Exception
   *           if keystore initialization fails
   */
  public DisketteKeyStore(String driveLetter) throws Exception {
    this(driveLetter, 0);
  }

  /**
   * Constructor. Initializes the key store. If the key file does not exist on
   * the selected drive, it is initialized.
   * 
   * @param driveLetter :
   *          the drive to be used. A and B drives are taken into account.
   * @param reservedValue :
   *          this argument has no special meaning. It is not used inside the
   *          constructor.
   * @throws Exception
   *           if keystore initialization fails
   */
  public DisketteKeyStore(String driveLetter, int reservedValue)
      throws Exception {
    String drive;

    // if A
    File a = new File(DRIVE_A);
    File b = new File(DRIVE_B);

    // Only lowercase "a", "a:", "b" or "b:" are accepted, because compareTo is case-sensitive.
    if ((driveLetter.compareTo("a") == 0)
        || (driveLetter.compareTo("a:") == 0)) {
      // The drive root must exist, otherwise IllegalArgumentException is thrown.
      if (a.exists()) {
        drive = new String(DRIVE_A + KEY_FILE_NAME);
      } else {
        throw new IllegalArgumentException();
      }
    } else if ((driveLetter.compareTo("b") == 0)
        || (driveLetter.compareTo("b:") == 0)) {
      if (b.exists()) {
        drive = new String(DRIVE_B + KEY_FILE_NAME);
      } else {
        // not exists
        throw new IllegalArgumentException();
      }
    } else {
      // Any other drive name is rejected.
      throw new IllegalArgumentException();
    }

    File disketteKey = new File(drive);
    // The media config is set first. The policy and primary key are then read even when the key
    // file does not exist yet.
    this.mediaConfig = new KeyMedia(drive, MEDIA_LABEL, KIND_DISKETTE);
    this.policy = this.getPolicy();
    this.primaryKey = this.getKey(1);

    // A missing key file is initialized. If that fails, InternalError is thrown and the store is
    // not built.
    if (!disketteKey.exists()) {
      // if file does not exist, try to initialize it
      if (!this.initFileHeader()) {
        // init failed
        throw new java.lang.InternalError();
      }
    }

    // The cache key is generated last, after any header initialization.
    this.generateCacheKey();
  }
}
