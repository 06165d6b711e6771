/*
 * Computes a SHA-1 message digest incrementally. Bytes arrive through updateByte or updateBytes
 * and collect in a 64-byte buffer. Each time the buffer fills, processBlock mixes it into five
 * 32-bit chaining words. digest pads the final block, appends the bit length, writes the chaining
 * words out big-endian and calls reset, so one instance can hash message after message. Instances
 * keep mutable state and are not synchronized, so each message must flow through a single instance
 * from the first update to the digest call.
 */
package crypto.hash;

public class Sha1Digest extends Digest {
    private static final int digestLength = 20; // length of digest in bytes
    private static final int blockLength = 64;  // length of block in bytes
	/**
	 * Chaining values carried from block to block; reset loads the starting values, and each
	 * processBlock adds its result into them modulo 2^32.
	 */
	protected int[] state; // 5 32-bit integers which hold current state
	/**
	 * Scratch message schedule, rebuilt from scratch by every processBlock call; it carries no
	 * meaning between calls.
	 */
	protected int[] words; // 80 32-bit integers which hold the expanded input block
	protected byte[] buffer; // 64-byte buffer for data which may not yet have been processed
	/**
	 * Stays within 0..63 between calls, because processBlockIfFull sets it back to 0 as soon as it
	 * reaches 64.
	 */
	protected int bufferOffset; // where to next write a byte to the buffer
    /**
     * Also grows while digest appends its padding, which is why digest reads it before padding
     * starts.
     */
    protected long byteCount; // current length of input in bytes

    public Sha1Digest() {
        state = new int[5];
        words = new int[80];
        buffer = new byte[blockLength];
        // The arrays must exist before this call, because reset writes into state.
        reset(); // set state to an initial value
    }

	public Object clone() throws CloneNotSupportedException {
		// The three arrays are replaced with copies so the copy and this instance can be updated
		// separately without disturbing each other's partial message.
		Sha1Digest result = (Sha1Digest) super.clone();
        result.state = state.clone();
        result.words = words.clone();
        result.buffer = buffer.clone();
		return result;
	}

    // Process buffer if it's full.
    protected void processBlockIfFull() {
        // Runs after every write, so a full buffer is compressed at once and never left waiting;
        // the next byte then always has room.
        if (bufferOffset == blockLength) {
            processBlock();
            bufferOffset = 0;
        }
    }

    // Complete the hashing process by adding the length then reset for next input.
    public void digest(byte[] outbuf, int offset) {
        // Convert the length into a 64-bit bit count
        long bitCount = byteCount * 8;

        // A single 1 bit followed by zero bits marks the end of the message. Because it goes
        // through updateByte, byteCount grows, so bitCount had to be taken first.
        updateByte((byte) 0x80);

        // Fills with zeros up to byte 56 of the block, leaving eight bytes for the length. If the
        // 0x80 landed at offset 56 or later, the block fills, gets processed and wraps to 0, and
        // zero-filling goes on into a second block. Example: after 60 bytes, 0x80 sits at 60 and
        // zeros at 61..63 complete the block; then zeros fill 0..55 of a fresh block. After 3
        // bytes, one block is enough: 0x80 at 3 and zeros at 4..55.
        while (bufferOffset != 56) {
            updateByte((byte) 0);
        }

        // Add the length as a big-endian 64-bit unsigned integer, i.e. as
        // eight bytes.
        writeLong(bitCount, buffer, 56);
        // Called directly rather than through processBlockIfFull, because the length was written
        // into the buffer without moving bufferOffset.
        processBlock();

        // Write the digest as the result
        writeInt( state[0], outbuf, offset     );
        writeInt( state[1], outbuf, offset + 4 );
        writeInt( state[2], outbuf, offset + 8 );
        writeInt( state[3], outbuf, offset + 12 );
        writeInt( state[4], outbuf, offset + 16 );
        // Clears the state so the next update starts a new message.
        reset();
    }

    public int getDigestLength() {
        // Twenty bytes, one four-byte word for each of the five state values.
        return digestLength;
    }

    protected static void writeInt(int x, byte[] buf, int offset) {
        // Big-endian: 0x01020304 becomes the bytes 01 02 03 04 at offset..offset+3.
        buf[offset]   = (byte) (x >>> 24);
        buf[offset+1] = (byte) (x >>> 16);
        buf[offset+2] = (byte) (x >>>  8);
        buf[offset+3] = (byte) x;
    }

    protected static void writeLong(long x, byte[] buf, int offset) {
        // The high 32 bits go first, keeping the 64-bit value big-endian across the eight bytes.
        writeInt((int)(x >>> 32), buf, offset);
        writeInt((int)(x), buf, offset+4);
    }

    protected static int ch(int x, int y, int z) {
        // Bitwise choose: where a bit of x is 1 the result takes y's bit, otherwise z's. Each
        // round helper also adds its group's round constant, so each round line adds just one
        // helper result.
        return ((x & (y ^ z)) ^ z) + 0x5A827999;
    }

    protected static int parity(int x, int y, int z) {
        // Bitwise XOR of all three inputs plus the constant for rounds 20..39.
        return (x ^ y ^ z) + 0x6ED9EBA1;
    }

    protected static int majority(int x, int y, int z) {
        // Each result bit is set where at least two of the three inputs have that bit set; the
        // constant for rounds 40..59 is folded in here.
        return ((x & y) | (z & (x | y))) - 0x70E44324;
    }

    protected static int parityLast(int x, int y, int z) {
        // The same XOR as parity, paired with the constant used in rounds 60..79.
        return (x ^ y ^ z) - 0x359D3E2A;
    }

    // Construct a 4-byte integer from a byte array.
    protected static int readInt(byte[] buf, int offset) {
        // toUnsigned stops sign extension, which would otherwise fill the upper bits with ones for
        // bytes of 0x80 and above before the OR.
        int r = toUnsigned(buf[offset]) << 24;
        r |= toUnsigned(buf[offset+1]) << 16;
        r |= toUnsigned(buf[offset+2]) << 8;
        r |= toUnsigned(buf[offset+3]);
        return r;
    }

    public void reset() {
        state[0] = 0x67452301;
        state[1] = 0xEFCDAB89;
        state[2] = 0x98BADCFE;
        state[3] = 0x10325476;
        state[4] = 0xC3D2E1F0;
        // The buffer contents are not cleared: bufferOffset 0 means nothing buffered, and new
        // input overwrites the buffer.
        bufferOffset = 0;
        byteCount = 0;
    }

    // Process one 512-bit block from the buffer
    protected void processBlock() {

        // Convert buffer into 80-word block array
        int bufOffset = 0;
        // Words 0..15 are the block read as sixteen big-endian integers.
        for (int i = 0; i < 16; i++) {
            words[i] = readInt(buffer,bufOffset);
            bufOffset += 4;
        }
        for (int i = 16; i < 80; i++) {
            // Each later word is the XOR of four earlier ones rotated left by one bit. Filling in
            // order guarantees that words i-3 through i-16 are already set.
            int t = (words[i-3] ^ words[i-8] ^ words[i-14] ^ words[i-16]);
            words[i] = (t << 1) | (t >>> 31);
        }

        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        int e = state[4];

        // 80 unrolled rounds; instead of shifting the values, the roles of
        // a..e rotate by one position with each step.
        e += (a << 5 | a >>> -5) + ch(b, c, d) + words[0];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + ch(a, b, c) + words[1];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + ch(e, a, b) + words[2];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + ch(d, e, a) + words[3];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + ch(c, d, e) + words[4];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + ch(b, c, d) + words[5];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + ch(a, b, c) + words[6];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + ch(e, a, b) + words[7];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + ch(d, e, a) + words[8];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + ch(c, d, e) + words[9];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + ch(b, c, d) + words[10];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + ch(a, b, c) + words[11];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + ch(e, a, b) + words[12];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + ch(d, e, a) + words[13];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + ch(c, d, e) + words[14];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + ch(b, c, d) + words[15];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + ch(a, b, c) + words[16];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + ch(e, a, b) + words[17];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + ch(d, e, a) + words[18];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + ch(c, d, e) + words[19];
        c = c << 30 | c >>> -30;

        // Rounds 20..39 use parity; the role rotation continues unchanged from the previous group.
        e += (a << 5 | a >>> -5) + parity(b, c, d) + words[20];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parity(a, b, c) + words[21];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parity(e, a, b) + words[22];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parity(d, e, a) + words[23];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parity(c, d, e) + words[24];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + parity(b, c, d) + words[25];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parity(a, b, c) + words[26];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parity(e, a, b) + words[27];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parity(d, e, a) + words[28];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parity(c, d, e) + words[29];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + parity(b, c, d) + words[30];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parity(a, b, c) + words[31];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parity(e, a, b) + words[32];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parity(d, e, a) + words[33];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parity(c, d, e) + words[34];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + parity(b, c, d) + words[35];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parity(a, b, c) + words[36];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parity(e, a, b) + words[37];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parity(d, e, a) + words[38];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parity(c, d, e) + words[39];
        c = c << 30 | c >>> -30;

        // Rounds 40..59 use majority.
        e += (a << 5 | a >>> -5) + majority(b, c, d) + words[40];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + majority(a, b, c) + words[41];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + majority(e, a, b) + words[42];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + majority(d, e, a) + words[43];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + majority(c, d, e) + words[44];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + majority(b, c, d) + words[45];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + majority(a, b, c) + words[46];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + majority(e, a, b) + words[47];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + majority(d, e, a) + words[48];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + majority(c, d, e) + words[49];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + majority(b, c, d) + words[50];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + majority(a, b, c) + words[51];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + majority(e, a, b) + words[52];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + majority(d, e, a) + words[53];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + majority(c, d, e) + words[54];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + majority(b, c, d) + words[55];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + majority(a, b, c) + words[56];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + majority(e, a, b) + words[57];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + majority(d, e, a) + words[58];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + majority(c, d, e) + words[59];
        c = c << 30 | c >>> -30;

        // Rounds 60..79 use parityLast.
        e += (a << 5 | a >>> -5) + parityLast(b, c, d) + words[60];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parityLast(a, b, c) + words[61];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parityLast(e, a, b) + words[62];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parityLast(d, e, a) + words[63];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parityLast(c, d, e) + words[64];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + parityLast(b, c, d) + words[65];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parityLast(a, b, c) + words[66];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parityLast(e, a, b) + words[67];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parityLast(d, e, a) + words[68];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parityLast(c, d, e) + words[69];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + parityLast(b, c, d) + words[70];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parityLast(a, b, c) + words[71];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parityLast(e, a, b) + words[72];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parityLast(d, e, a) + words[73];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parityLast(c, d, e) + words[74];
        c = c << 30 | c >>> -30;
        e += (a << 5 | a >>> -5) + parityLast(b, c, d) + words[75];
        b = b << 30 | b >>> -30;
        d += (e << 5 | e >>> -5) + parityLast(a, b, c) + words[76];
        a = a << 30 | a >>> -30;
        c += (d << 5 | d >>> -5) + parityLast(e, a, b) + words[77];
        e = e << 30 | e >>> -30;
        b += (c << 5 | c >>> -5) + parityLast(d, e, a) + words[78];
        d = d << 30 | d >>> -30;
        a += (b << 5 | b >>> -5) + parityLast(c, d, e) + words[79];
        // After 80 rounds, a multiple of five, the roles are back in the a..e order they started
        // in, so each variable can be added to its own state slot.
        c = c << 30 | c >>> -30;

        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
    }

    // Convert a byte value to an unsigned integer
    protected static final int toUnsigned(byte b) {
        // Maps a signed byte to 0..255: -1 gives 255 and 127 stays 127.
        return (b + 256) & 0xFF;
    }

    // Update the hash with one byte.
    public void updateByte(byte input) {
        buffer[bufferOffset] = input;
        ++ bufferOffset;
        ++ byteCount;
        // Processes the block at once once this byte fills the 64th slot.
        processBlockIfFull();
    }

    // Update the hash with a aray of bytes.
    public void updateBytes(byte[] input, int offset, int length) {
        // The total is counted up front; with length zero the loop is skipped and nothing changes.
        byteCount += length;
        while (length > 0) {
            // Copies at most the buffer's free space. Example: with bufferOffset 60 and length 10,
            // four bytes complete and process the block, then six bytes start the next.
            int bytesRead = Math.min(length, blockLength - bufferOffset);
            System.arraycopy(input, offset, buffer, bufferOffset, bytesRead);
            bufferOffset += bytesRead;
            length -= bytesRead;
            offset += bytesRead;
            processBlockIfFull();
        }
    }

}
