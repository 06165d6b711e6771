/*
 * A ByteArrayInputStream that exposes its read position for direct reads and seeks; pos counts
 * from the start of buf, not from offset.
 */
package app.gateway;

import java.io.ByteArrayInputStream;

public class SeekableInputStream extends ByteArrayInputStream
{

	public SeekableInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}

	public int getPosition() {
		return pos;
	}

	public void setPosition(int seek) {
		pos = seek;
	}

}
