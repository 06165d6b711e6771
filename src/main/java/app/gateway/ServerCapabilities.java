/*
 * Holds a small server capability record. Byte 0 counts the bytes that follow, and indexes 1 to 4
 * hold the auth mode, symmetric flag, key-size code and key-exchange bits. The record is read from
 * a DataReader, and filterCapabilities can narrow it into a masked copy. writeCapabilities writes
 * the widest masks in the same layout.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;

public class ServerCapabilities {
	public static final byte NONE_FLAG = 0x00;
	public static final byte FLAG_ONE = 0x1;
	public static final byte FLAG_TWO = 0x2;
	public static final byte FLAG_FOUR = 0x4;

	public static final byte KEY_CODE_40 = 0x01;
	public static final byte KEY_CODE_64 = 0x02;
	public static final byte KEY_CODE_128 = 0x01;

	public static final byte KX_CODE_2 = 0x02;
	public static final byte KX_CODE_4 = 0x04;

	public static final byte MODE_ONE = 0x01;
	public static final byte MODE_TWO = 0x02;
	
	public static final int ALG_NONE = 0x00;
	public static final int ALG_ONE = 0x01;
	public static final int ALG_TWO = 0x02;
	public static final int ALG_THREE = 0x03;
	public static final int ALG_FOUR = 0x04;
	
	public static final int CAPS_SIZE = 10;

	protected byte[] capabilities;
	protected static final byte MASK_BITS_4 = 0x04;
	protected static final byte MASK_2BIT = 0x03;
	protected static final byte MASK_3BIT = 0x07;
	protected static final byte MASK_3BIT_FIELDS = 0x07;
	protected static final byte MASK_2BIT_B = 0x03;

	protected ServerCapabilities() {
		capabilities = new byte[CAPS_SIZE];
	}

	public ServerCapabilities(DataReader stream)
		throws IOException, GatewayException {

		capabilities = new byte[CAPS_SIZE];

		capabilities[0] = stream.readByte();

		// The count must be 1 to 9 so the bytes fit in the 10-byte array after index 0. Byte
		// values of 0x80 and up are negative, so they also fail the 0x00 >= test.
		if (0x00 >= capabilities[0] | 0x0A <= capabilities[0]) {
			throw new GatewayException(
				"CKXMessageSrvCapMismatch: Server capabilities problem",
				14);
		}

		stream.readFully(capabilities, 1, capabilities[0]);
		// A 3-byte record is widened to 4, with byte 4 set to 1. Because bit 0x02 of that byte is
		// clear, supportsDhKx then returns false.
		if (capabilities[0] == 3) {
			capabilities[0] = 4;
			capabilities[4] = 1;
		}
	}

	public void checkKeyCode(byte keyCode)
		throws GatewayException
	{
		if (keyCode != capabilities[3]) {
			throw new GatewayException(
				"",
				14);
		}
	}

	/**
	 * The copy keeps two bits of byte 1 and three bits of each of bytes 2 to 4, so a byte 2 of
	 * 0x0F becomes 0x07. The key-exchange check reads the unmasked byte 4.
	 */
	public ServerCapabilities filterCapabilities() throws GatewayException {
		ServerCapabilities filteredCaps = new ServerCapabilities();

		filteredCaps.capabilities[0] = 4;
		filteredCaps.capabilities[1] =
			(byte) (MASK_2BIT_B & capabilities[1]);

		filteredCaps.capabilities[2] =
			(byte) (MASK_3BIT_FIELDS & capabilities[2]);

		filteredCaps.capabilities[3] =
			(byte) (MASK_3BIT_FIELDS & capabilities[3]);

		filteredCaps.capabilities[4] =
			(byte) (MASK_3BIT_FIELDS & capabilities[4]);

		if (filteredCaps.capabilities[2] != 0 &
			filteredCaps.capabilities[3] == 0) {
			throw new GatewayException
				("ComputeCap: GW<->Cli did not agree on key size ", 4);
		}

		if (capabilities[4] == 0) {
			throw new GatewayException
				("ComputeCap: GW<->Cli did not agree on KX algorithm ", 3);
		}

		return filteredCaps;
	}

	public byte getCapability(int index) throws GatewayException {

		// Only indexes 0 to 4 can be read; 5 to 9 give code 14.
		if (0 <= index & index <= 4) {
			return capabilities[index];
		} else {
			throw new GatewayException(
				"CKXMessageSrvCapMismatch: Server capabilities problem",
				14);
		}
	}

	public int getAuthMode() {
		return capabilities[1];
	}

	public int getSymmetricFlag() {
		return capabilities[2];
	}

	public int getKeySizeCode() {
		if (capabilities[3] == KEY_CODE_40) {
			return 0x01;
		} else if (capabilities[3] == KEY_CODE_64) {
			return 0x02;
		} else if (capabilities[3] == 0x04) {
			return 0x04;
		} else {
			return 0x00;
		}
	}

	/**
	 * Byte 3 codes 1, 2 and 4 map to 40, 64 and 128 bits, and any other value gives 0.
	 */
	public int getKeyBits() {
		if (capabilities[3] == KEY_CODE_40) {
			return 40;
		} else if (capabilities[3] == KEY_CODE_64) {
			return 64;
		} else if (capabilities[3] == 0x04) {
			return 128;
		} else {
			return 0;
		}
	}

	public boolean supportsDhKx() {
		return (capabilities[4] & KX_CODE_2) != 0;
	}

	public static void writeCapabilities(CountingDataOutputStream output) throws IOException {
		// Writes a count of 4 followed by the masks 3, 7, 7 and 3, matching the layout the
		// constructor reads.
		output.write(MASK_BITS_4);
		output.write(MASK_2BIT);
		output.write(MASK_3BIT);
		output.write(MASK_3BIT);
		output.write(MASK_2BIT);
	}
}
