/*
 * Fits the platform MD5 MessageDigest under the Digest base: updates and reset pass straight
 * through, and digest copies the 16-byte result into the caller's buffer, which also resets the
 * wrapped instance.
 */
package crypto.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashing with a 16-byte result, handed on to the platform's MessageDigest.
 */
public class Md5Digest extends Digest {
    private MessageDigest md;

    public Md5Digest() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to happen.
            throw new RuntimeException(e.toString());
        }
    }

    public Object clone() throws CloneNotSupportedException {
        Md5Digest result = (Md5Digest) super.clone();
        // The MessageDigest is cloned too, so the copy and the original hash on independently
        // instead of sharing one state.
        result.md = (MessageDigest) md.clone();
        return result;
    }

    public void updateByte(byte input) {
        md.update(input);
    }

    public void updateBytes(byte[] input, int offset, int length) {
        md.update(input, offset, length);
    }

    public void digest(byte[] outbuf, int offset) {
        // outbuf needs 16 bytes from offset on, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(md.digest(), 0, outbuf, offset, 16);
    }

    public int getDigestLength() {
        return 16;
    }

    public void reset() {
        md.reset();
    }
}
