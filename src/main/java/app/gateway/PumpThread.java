/*
 * A thread that copies data one way from input to output until either side fails or ends. In
 * encoding mode each read chunk is encrypted with the SecureChannel and sent; otherwise bytes go
 * into the channel and each complete decoded message is written out. Before every read it stops if
 * pollSeconds is positive and MediaGuard reports the token at tokenIndex absent, or if the
 * KeyExchangeEngine's isComplete is true. Any exception ends the loop and closes both streams.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;

public class PumpThread extends Thread
{
	private SocketConnection input;

	private SocketConnection output;

	private SecureChannel codec;

	private boolean encoding;

	private String goodbyeMessage;

	private int pollSeconds;

	private int tokenIndex;

	private KeyExchangeEngine keyExchange;

	private int mode;

	public PumpThread(SocketConnection input, SocketConnection output, SecureChannel codec, boolean encoding, String goodbyeMessage,
			int pollSeconds, int tokenIndex, KeyExchangeEngine keyExchange, int mode) {
		super();

		this.input = input;
		this.output = output;
		this.codec = codec;
		this.encoding = encoding;
		this.goodbyeMessage = goodbyeMessage;
		this.pollSeconds = pollSeconds;
		this.tokenIndex = tokenIndex;
		this.keyExchange = keyExchange;
		this.mode = mode;
	}

	public void closeStreams() {
		try {
			input.close();
		}
		catch (IOException e) {}
		try {
			output.close();
		}
		catch (IOException e) {}
	}

	@Override
	public void run() {
		boolean running = true;

		int readCount = 0;
		byte buffer[] = new byte[20000];
		byte destBuffer[] = new byte[20000 + SocketConnection.LENGTH_FIELD_SIZE + SecureChannel.MAC_LENGTH];
		byte message[] = null;

		// Check Timeout Values
		Logger.log(Logger.LEVEL_DEBUG, "Check Timeout Value is:" + String.valueOf(pollSeconds));

		while (running) {
			try {
				if (pollSeconds > 0) {
					if (MediaGuard.isTokenAbsentCached(pollSeconds, this.tokenIndex)) {
						// The goodbye text is written back to the input side, then the session is
						// wiped and the throw below closes both streams.
						input.write(this.goodbyeMessage.getBytes(), this.goodbyeMessage.length());
						this.keyExchange.wipe();
						Logger.log(Logger.LEVEL_INFO, "User Logged Out");
						throw new GatewayException("Internall Error : Media Ejected", 0x34);
					}
				}

				// check complete state is set
				if ((this.keyExchange != null) && this.keyExchange.isComplete()) {
					Logger.log(Logger.LEVEL_DEBUG, "Session was cleared by other");
					throw new GatewayException("Internall Error : Media Pulled", 0x2);
				}
				// just read the available number of bytes
				readCount = input.read(buffer, buffer.length);

				if (readCount > 0)
				{
					if (!encoding) {
						message = null;

						// decode
						codec.write(buffer, 0, readCount);
						while (codec.hasCompleteMessage()) {
							message = codec.readMessage();
							output.write(message, message.length);
						}
					}
					else {
						// encode
						readCount = codec.encryptInto(buffer, 0, destBuffer, 0, readCount);
						output.write(destBuffer, readCount);
					}
				}

			}
			catch (Exception e) {
				running = false;
				closeStreams();
			}
			// Only -1 ends the loop; a read of 0 just waits and polls again.
			if (readCount == -1)
			{
				running = false;
				// close this.Streams
				closeStreams();
			}
			try {
				// Mode 5 polls every millisecond and other modes every 100 ms; an interrupt ends
				// the thread.
				if (mode == 5) {
					Thread.sleep(1);
				}
				else {
					Thread.sleep(100);
				}
			}
			catch (InterruptedException e) {
				running = false;
				// close this.Streams
				closeStreams();
			}
		}
	}
}
