/*
 * Relays one request and its reply between a client and a server connection, encrypting client
 * bytes with a SecureChannel on the way out and decoding the server's reply on the way back. The
 * constructor runs relay itself, so it blocks until the exchange ends and both sockets are closed.
 * relay reads the client until the collected plaintext holds a full Content-Length body,
 * forwarding each chunk as soon as it is encrypted, then reads the server and writes each complete
 * decoded message to the client.
 */
package app.gateway;

import java.io.IOException;
import java.io.InterruptedIOException;

public class ProxyRelay
{
	private SocketConnection clientStream;

	private SocketConnection serverStream;

	private SecureChannel codec;

	private boolean decodeMode;

	private PumpThread pumpThread;

	private volatile boolean running = true;

	private boolean closeRequested = false;

	private boolean pending = false;

	private boolean connected = true;

	byte[] clientBuffer;

	byte[] serverBuffer;

	/**
	 * True once the buffered request holds its declared body. The text is lowercased so the header
	 * matches in any case, with exactly one space after the colon; the number runs up to the next
	 * CR and the body starts after the first blank line. For example, a blank line ending at index
	 * 80 with a length of 20 needs at least 100 characters. No header, no CR after it or no blank
	 * line yet all give false; a non-numeric length throws NumberFormatException.
	 */
	private boolean hasCompleteBody(byte[] buffer, int length) {
		String bodyStr = new String(buffer, 0, length);

		String contentLengthHeader = "content-length: ";
		String headerEnd = "\r\n\r\n";
		bodyStr = bodyStr.toLowerCase();
		Logger.log(Logger.LEVEL_DEBUG, bodyStr);
		int contentLengthPlace = bodyStr.indexOf(contentLengthHeader);
		if (contentLengthPlace == -1)
			return false;

		Logger.log(Logger.LEVEL_DEBUG, "Found Content-Length: at " + String.valueOf(contentLengthPlace));
		Logger.log(Logger.LEVEL_DEBUG, bodyStr.substring(contentLengthPlace, contentLengthPlace + contentLengthHeader.length()));

		int increaseby = contentLengthHeader.length();
		int dataSizeEnd = bodyStr.indexOf("\r", contentLengthPlace + increaseby);
		if (dataSizeEnd == -1)
			return false;

		int dataSize = Integer.parseInt(bodyStr.substring(contentLengthPlace + increaseby, dataSizeEnd));
		Logger.log(Logger.LEVEL_DEBUG, "Data Size is: " + String.valueOf(dataSize));
		// skip to after 2 CRLFs
		int dataStart = bodyStr.indexOf(headerEnd);
		if (dataStart == -1) {
			return false;
		}
		dataStart += headerEnd.length();
		boolean answer = false;

		if (bodyStr.length() >= dataStart + dataSize) {
			answer = true;
		}
		Logger.log(Logger.LEVEL_DEBUG, "Data Start is: " + String.valueOf(dataStart) + "Str is "
				+ bodyStr.substring(dataStart, Math.min(dataStart + 5, bodyStr.length())));
		Logger.log(Logger.LEVEL_DEBUG, "Post-Length is: " + String.valueOf(bodyStr.length()));
		Logger.log(Logger.LEVEL_DEBUG, "Answer is: " + String.valueOf(answer));

		return answer;
	}

	public ProxyRelay(SocketConnection clientStream, SocketConnection serverStream, SecureChannel codec, boolean decodeMode) {
		this.clientStream = clientStream;
		this.serverStream = serverStream;
		this.codec = codec;
		this.decodeMode = decodeMode;
		clientBuffer = new byte[1000];
		serverBuffer = new byte[1000];

		relay();
	}

	public void stop() {
		running = false;
	}

	public void setCloseRequested(boolean requested) {
		closeRequested = requested;
	}

	public void closeSockets() {
		// try to close client stream
		try {
			clientStream.close();
		}
		catch (Exception e) {}
		// try to close server stream
		try {
			serverStream.close();
		}
		catch (Exception e) {}
	}

	public void relay() {
		running = true;

		int readCount = 0;

		byte buffer[] = new byte[20000];
		// Sized for a full 20000-byte read plus SocketConnection.LENGTH_FIELD_SIZE and
		// SecureChannel.MAC_LENGTH bytes of framing.
		byte destBuffer[] = new byte[20000 + SocketConnection.LENGTH_FIELD_SIZE + SecureChannel.MAC_LENGTH];
		byte message[] = null;
		int bodyLength = 0;
		byte fullBody[] = new byte[40000];
		Logger.log(Logger.LEVEL_DEBUG, "STARTING CPROX SOCK POST");
		while (running) {
			if (running == false) {
				Logger.log(Logger.LEVEL_DEBUG, "out of thread CPWSOCK");
				Logger.log(Logger.LEVEL_DEBUG, "Thread Closed");
				break;
			}
			readCount = 0;
			boolean enough = true;

			try {
				// read from client until the request body is complete
				while ((readCount != -1) && (enough == true)) {
					Logger.log(Logger.LEVEL_DEBUG, "before read data from client");

					readCount = clientStream.read(buffer, buffer.length);

					if (readCount > 0) {
						// Grows to twice the needed size; for example, 39000 stored bytes plus a
						// 2000-byte read gives 82000.
						if (bodyLength + readCount > fullBody.length) fullBody = java.util.Arrays.copyOf(fullBody, 2 * (bodyLength + readCount));
						System.arraycopy(buffer, 0, fullBody, bodyLength, readCount);
						bodyLength += readCount;
						// encode
						readCount = codec.encryptInto(buffer, 0, destBuffer, 0, readCount);
						serverStream.write(destBuffer, readCount);
						enough = !hasCompleteBody(fullBody, bodyLength);
					}
					else {
						// A read of zero or less ends the client side and closes both sockets.
						readCount = -1;
					}
				}
			}
			catch (InterruptedIOException e) {
				// A timeout while still running leaves readCount as it was, so the relay moves on
				// to the server reply; after stop it closes instead.
				if (running == false) {
					Logger.log(Logger.LEVEL_DEBUG, "Got close from client side");
					readCount = -1;
				}
				else {
					Logger.log(Logger.LEVEL_DEBUG, "Out Of Recv client");
				}
			}
			catch (IOException e) {
				Logger.log(Logger.LEVEL_DEBUG, "Got exception - client socket to be closed");
				readCount = -1;
			}
			catch (Exception e) {
				Logger.log(Logger.LEVEL_DEBUG, "Got exception - client socket to be closed");
				readCount = -1;
			}

			if (readCount == -1) {
				Logger.log(Logger.LEVEL_DEBUG, "Closing client socket after got EOS");
				// close this.Streams
				this.closeSockets();
				return;
			}

			readCount = 0;
			try {
				while (readCount != -1) {

					try {
						Logger.log(Logger.LEVEL_DEBUG, "before read data from server");
						message = null;
						readCount = serverStream.read(buffer, buffer.length);
						if (readCount > 0) {

							// decode
							message = null;
							Logger.log(Logger.LEVEL_DEBUG, "Read " + readCount + " Bytes");
							codec.write(buffer, 0, readCount);
							// Only complete messages are forwarded; this loops until the codec
							// reports none left.
							while (codec.hasCompleteMessage()) {
								message = codec.readMessage();
								clientStream.write(message, message.length);

								Logger.log(Logger.LEVEL_DEBUG, new String(destBuffer, 0, readCount));
							}

						}
						else if (readCount == 0) {
							// A zero-byte read is treated as end of stream, like -1.
							readCount = -1;
						}
					}
					catch (InterruptedIOException e) {
						Logger.log(Logger.LEVEL_DEBUG, "Out Of Recv Srv1");
						// Timeouts keep waiting for the server.
						readCount = 0;
					}

				}
			}
			catch (IOException e) {
				Logger.log(Logger.LEVEL_DEBUG, "Got exception - server socket to be closed1");
				readCount = -1;
			}
			catch (Exception e) {
				Logger.log(Logger.LEVEL_DEBUG, "Got exception - server socket to be closed2");
				readCount = -1;
			}

			// The server loop exits only with readCount at -1, so after one reply the sockets are
			// closed and relay returns.
			if (readCount == -1) {
				Logger.log(Logger.LEVEL_DEBUG, "Closing server socket after EOS");
				// close this.Streams
				this.closeSockets();
				return;
			}
		}

	}

	public void setPumpThread(PumpThread pumpThread) {
		this.pumpThread = pumpThread;
	}
}
