package app.license.keys;

/**
 * Byte array helpers of the key stores.
 */
public class ByteUtils {

  /** True when both arrays hold the same bytes. */
  public static boolean arraysEqual(byte[] a, byte[] b) {
    // Two null arrays count as equal.
    return java.util.Arrays.equals(a, b);
  }

  /** Fills the whole array; a null array is left alone. */
  public static void fill(byte[] data, byte value) {
    if (data != null) {
      java.util.Arrays.fill(data, value);
    }
  }

  /** Fills the first length bytes. */
  public static void fill(byte[] data, byte value, int length) {
    // Unlike fill(byte[],byte), this has no null check. A null array or a length past its end
    // throws.
    java.util.Arrays.fill(data, 0, length, value);
  }
}
