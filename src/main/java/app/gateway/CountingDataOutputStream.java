/*
 * Adds zero padding, NUL-terminated strings and reset of DataOutputStream's inherited written byte
 * counter.
 */
package app.gateway;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingDataOutputStream extends DataOutputStream {

  public CountingDataOutputStream (OutputStream out) {
    super(out);
  }

  public void writePadding(int len) throws java.io.IOException {
    for (int i = 0; i < len; i++) {
      super.write(0);
    }

  }

  public int getWrittenCount() {
    return this.written;
  }

  public void resetWrittenCount() {
    this.written = 0;
  }

  // writes the string followed by a terminating zero byte
  public void outputString(String s) throws java.io.IOException {
    // writeBytes emits only the low byte of each char; then one zero byte ends the string.
    super.writeBytes(s);
    super.write(0);
  }
}
