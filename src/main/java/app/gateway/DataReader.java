/*
 * Extends DataInputStream with a reader for the zero-terminated strings used by CpkCertificate.
 */
package app.gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataReader extends DataInputStream {

    public DataReader(InputStream in) {
        super(in);
    }

    // reads a zero-terminated string
    public String readString() throws IOException {
        // Each byte is sign-extended into a char, so bytes above 0x7F give chars from U+FF80 up;
        // end of stream before the zero throws EOFException.
        String result = new String();
        byte aByte;

        for (aByte = readByte(); aByte != (byte) 0; aByte = readByte()) {
            result = result + (char) aByte;
        }
        return result;
    }
}
