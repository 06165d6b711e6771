package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;

public class PumpThread extends Thread
{
	private SocketConnection input;

	private SocketConnection output;

	private SecureChannel codec;

	private boolean decoding;

	private String goodbyeMessage;

	private int timeout;

	private int sessionId;

	private KeyExchangeEngine keyExchange;

	private int pollMode;

	public PumpThread(SocketConnection input, SocketConnection output, SecureChannel codec, boolean decoding, String goodbyeMessage,
			int timeout, int sessionId, KeyExchangeEngine keyExchange, int pollMode) {
		super();

		this.input = input;
		this.output = output;
		this.codec = codec;
		this.decoding = decoding;
		this.goodbyeMessage = goodbyeMessage;
		this.timeout = timeout;
		this.sessionId = sessionId;
		this.keyExchange = keyExchange;
		this.pollMode = pollMode;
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
		byte oneChar[] = null;
		Integer tmpid = new Integer(0);

		// Check Timeout Values
		Logger.log(Logger.LEVEL_DEBUG, "Check Timeout Value is:" + String.valueOf(timeout));

		while (running) {
			try {
				if (timeout > 0) {
					if (MediaGuard.isTokenAbsentCached(timeout, this.sessionId)) {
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
					if (!decoding) {
						oneChar = null;

						// decode
						codec.write(buffer, 0, readCount);
						while (codec.hasCompleteMessage()) {
							oneChar = codec.readMessage();
							output.write(oneChar, oneChar.length);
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
			if (readCount == -1)
			{
				running = false;
				// close this.Streams
				closeStreams();
			}
			try {
				if (pollMode == 5) {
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
