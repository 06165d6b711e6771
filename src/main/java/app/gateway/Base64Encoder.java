package app.gateway;

public class Base64Encoder
{

	private final static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private final static byte padByte = '=';

	private byte[] alphabetBytes = alphabet.getBytes();

	/**
	 * Encodes an array of bytes to a Base64 represetation, as in RFC 2045.
	 * 
	 * @param input
	 *            The array of bytes to ecnode
	 * @param srcLength
	 *            The array length to encode
	 * @return The encoded data
	 */
	public byte[] encode(byte[] input, int srcLength) {
		byte[] chunk = new byte[3];
		// Sized for the padded form: every started group of 3 input bytes becomes 4 characters,
		// e.g. 10 bytes give (10 + 2) / 3 * 4 = 16.
		byte[] out = new byte[(srcLength + 2) / 3 * 4];
		int outIndex = 0;
		int i;
		int chunks = srcLength / 3;
		for (i = 0; i < chunks; i++) {
			System.arraycopy(input, i * 3, chunk, 0, 3);
			System.arraycopy(encodeBlock(chunk), 0, out, i * 4, 4);
		}
		outIndex = i;

		switch (srcLength % 3) {
		case 0:
			/* Just finish */
			break;
		case 1:
			chunk[0] = input[srcLength - 1];
			chunk[1] = 0;
			chunk[2] = 0;

			// Copies three characters, but one input byte only fills the first two; the third is
			// overwritten with padding below.
			System.arraycopy(encodeBlock(chunk), 0, out, outIndex * 4, 3);

			out[(outIndex * 4) + 2] = padByte;
			out[(outIndex * 4) + 3] = padByte;
			break;
		case 2:
			chunk[0] = input[srcLength - 2];
			chunk[1] = input[srcLength - 1];
			chunk[2] = 0;

			System.arraycopy(encodeBlock(chunk), 0, out, outIndex * 4, 3);
			out[(outIndex * 4) + 3] = padByte;
			break;

		default:
			break;
		}

		// Always equals out.length, e.g. srcLength 4 is one full chunk plus one partial chunk,
		// giving 8.
		int resultLength = (srcLength % 3 == 0 ? outIndex : outIndex + 1) * 4;
		byte[] result = new byte[resultLength];
		System.arraycopy(out, 0, result, 0, resultLength);
		return result;
	}

	/**
	 * Encodes a chunk of 3 bytes into the Base64 representation.
	 * 
	 * Only three indecies are read from the input byte array.
	 * 
	 * @param src
	 *            The byte array to encode. Indecies 0, 1 and 2 are used
	 * @return A byte array with a 4 byte endcoded data blob
	 */
	private byte[] encodeBlock(byte[] src) {
		byte[] base64 = new byte[4];
		long srcPack = 0;
		/*
		 * Pack 3 bytes into long
		 */
		for (int i = 0; i < 3; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending into the packed 24 bits.
			srcPack = (srcPack << 8) + (src[i] & 0xFF);
		}
		/*
		 * Encode in 4 bytes
		 */
		for (int i = 0; i < 4; i++) {
			// Takes 6 bits at a time from the low end and fills the output from the back, so
			// base64[0] holds bits 18 to 23.
			base64[3 - i] = (byte) ((srcPack >> (i * 6)) & 0x3F);
			base64[3 - i] = alphabetBytes[base64[3 - i]];
		}

		return base64;
	}

}
