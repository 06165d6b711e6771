package crypto.dsa;

import crypto.core.VerifyKey;

import java.math.BigInteger;

/** The output of the DSA algorithm. */
public class DsaSignature extends VerifyKey {
  protected BigInteger r, s;

  public DsaSignature(BigInteger R, BigInteger S) {
    r = R;
    s = S;
  }

  public DsaSignature(byte[] R, byte[] S) {
    r = new BigInteger(1, R);
    s = new BigInteger(1, S);
  }

  public BigInteger getR() {
    return r;
  }

  public BigInteger getS() {
    return s;
  }

  /** Encodes the signature value as 40 bytes: 20 fixed-length bytes
   * for r followed by 20 fixed-length bytes for s.
   */
  public byte[] getEncoded() {
    byte[] res = new byte[40];
    byte[] t;
    int arrOffset;
    int arrLen;

    // 0-pad and align the r, s numbers to 20 bytes to ensure that we always
    // send a full-size signature and not a shifted one.
    for (int i = 0; i < res.length; i++)
      res[i] = 0;

    // toByteArray may add a leading zero sign byte, giving 21 bytes for a 160-bit value. Only the
    // low 20 bytes are kept. For example, 21 bytes gives arrOffset 1, and a 19-byte value starts
    // at res[1].
    t = r.toByteArray();
    arrLen = Math.min(20, t.length);
    arrOffset = t.length - arrLen;
    System.arraycopy(t, arrOffset, res, 20 - arrLen, arrLen);
    t = s.toByteArray();
    arrLen = Math.min(20, t.length);
    arrOffset = t.length - arrLen;
    // s goes into the second half, right-aligned to byte 40.
    System.arraycopy(t, arrOffset, res, 40 - arrLen, arrLen);

    return res;
  }
}
