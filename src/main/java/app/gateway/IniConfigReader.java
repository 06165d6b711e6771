/*
 * Looks up key=value entries in an INI-style file held in memory. Each getString call rewinds a
 * reader to the start, finds the section header line, then reads on until it reaches the key and
 * returns its URL-decoded value; any failure is logged and yields an empty string.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.BufferedReader;
import java.io.IOException;

public class IniConfigReader {
    private BufferedReader reader;
    private int markLimit;

    public IniConfigReader(String filename) throws IOException 
    { 
        String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(filename)));
        // One more than the text length, so the mark stays valid even after a lookup reads to the
        // end, and reset can rewind on every call.
        markLimit = text.length() + 1;
        reader = new BufferedReader(new java.io.StringReader(text)); 
        // mark the whole file for reset
        reader.mark(markLimit); 
    }

    public int getInt(String headerTag, String valueTag)
    {
        // Throws NumberFormatException when the key is missing (getString then returns an empty
        // string) or the value is not a decimal integer.
        return Integer.parseInt(getString(headerTag,valueTag));
    }

    public String getString(String headerTag, String valueTag)
    {
        try {
          reader.reset();
          reader.mark(markLimit);
          seekSection("[" + headerTag + "]");
          return(readValue(valueTag+"="));

        } catch (Exception e) {
          Logger.log(0,"Could Not Read " + headerTag + "." + valueTag);
        }

        return("");
    }

    private static void hexToBytes(String s, byte[] dest) {
     int i;
     
     int hexSize = s.length() / 2;
     byte [] bytes = s.getBytes();
     for (i = 0; i < hexSize; i++) {
       dest[i] = (byte) (hexDigit(bytes[i*2])*16 + hexDigit(bytes[i*2+1]));
     }
    }

    private String decodeUrl(String s) {
      byte[] dest;
      int i = 0;
      int pos = 0;

      dest = s.getBytes();
      while (i < s.length()) {
      
        if (s.charAt(i) == '%') {
          byte [] hexBuf = new byte[1];
          // Each %XY becomes one byte, e.g. "a%20b" gives 'a', 0x20, 'b'; a '%' with fewer than
          // two characters after it throws, which readValue turns into a GatewayException.
          hexToBytes(s.substring(i+1,i+3),hexBuf);
          dest[pos] = hexBuf[0];
          pos++;
          i = i + 3;
        } else {
          dest[pos] = (byte)s.charAt(i);
          pos++;
          i++;
        }
      }

      return(new String(dest).substring(0,pos));
    }

    private void seekSection(String tag)  throws GatewayException {
      try {
        while (true) {
          String line = new String(reader.readLine());
          // Only a whole-line, case-insensitive match counts; at end of file readLine returns
          // null, the String copy fails and this becomes a GatewayException.
          if (line.equalsIgnoreCase(tag)) {
            break;
          }
        }
      }  catch (Exception e) {
        throw new GatewayException();
      }
    }

    private String readValue(String valueTag) throws GatewayException {
      String line;

      try {
        while (true) {
          line = new String(reader.readLine());

          if((line.length() == 0) ||
            line.charAt(0) == ';' ||
            (isBlank(line))) {
            continue;
          }
          if (line.charAt(0) == '[') { // the next section: not in this one
            throw new GatewayException();
          }

          int i = line.indexOf("=");
          // Keys must match up to and including the first '=', so "key = v" misses; a line with no
          // '=' yields an empty prefix and is skipped.
          String temp = new String(line.substring(0,i+1));
          if (temp.equalsIgnoreCase(valueTag)) { // found it.
            return(decodeUrl(new String(line.substring(i+1,line.length()))));
          }
        }

      } catch (Exception e) {
        throw new GatewayException();
      }
    }

    private boolean isBlank(String line) {
      int i = 0;

      while ( i < line.length()) {
        if (!Character.isWhitespace(line.charAt(i))) {
          return(false);
        }

        i++;
      }

      return(true);
    }

    private static int hexDigit (byte c) {
      if ( c >= '0' && c <= '9' ) return c - '0';
      if ( c >= 'a' && c <= 'f' ) return c - 'a' + 10;
      if ( c >= 'A' && c <= 'F' ) return c - 'A' + 10;
      return 0;
    }

};
