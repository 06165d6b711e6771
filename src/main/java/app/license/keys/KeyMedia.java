package app.license.keys;

/**
 * This class keeps the informations about the key media to be used in a
 * particular SecureStore instance.
 * 
 */
public class KeyMedia {
  public static final int KIND_FIRST = 1;

  public static final int KIND_SECOND = 2;

  public static final int KIND_THIRD = 3;

  protected String        path;

  protected String        label;

  protected int           kind;

  /**
   * Constructor.
   * 
   * @param path :
   *          access path - depend on subclasses, usually: drive name, file
   *          name, port id, device id etc.
   * @param label :
   *          free used-defined label for user identification.
   * @param kind :
   *          media kind - this field is intended for use as a hint of
   *          similarity of media used in different key storages.
   */
  public KeyMedia(String path, String label, int kind) {
    // A null path leaves the field null, and getPath then returns null.
    if (path != null) {
      this.path = new String(path);
    }

    if (label != null) {
      this.label = new String(label);
    }

    // Kind is not validated. DisketteKeyStore passes 2, the same value as KIND_SECOND.
    this.kind = kind;
  }

  /**
   * Returns the key media access path.
   * 
   * @return depend on subclasses the String with file name or device
   *         specification etc.
   */
  public String getPath() {
    // Returns a new String instance, or null when no path was given.
    return this.path == null ? null : new String(this.path);
  }

  /**
   * Returns the key media label.
   * 
   * @return label as a String instance.
   */
  public String getLabel() {
    return this.label == null ? null : new String(this.label);

  }

  /**
   * Returns the key media kind. For information purposes.
   * 
   * @return the media kind as an integer.
   */
  public int getKind() {
    return this.kind;
  }
}
