/*
 * Writes text lines to a file through a BufferedWriter, so lines may stay in memory until close
 * flushes them. An IOException on open or write becomes a GatewayException.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class LogFileWriter
{
	private String filePath;

	private FileWriter file;

	private BufferedWriter buffer;

	public LogFileWriter(String logFileName, boolean append) throws GatewayException {
		filePath = new String(logFileName);
		try {
			// append true keeps existing content; false truncates the file.
			file = new FileWriter(filePath, append);
			buffer = new BufferedWriter(file);
		}
		catch (IOException e) {
			throw new GatewayException("file not found error.");
		}
	}

	public void close() {
		try {
			if (buffer != null)
				buffer.close();
		}
		catch (IOException e) {}

		try {
			if (file != null)
				file.close();
		}
		catch (IOException e) {}
	}

	public void writeLine(String line) throws GatewayException {
		try {
			buffer.write(line, 0, line.length());
			buffer.newLine();
		}
		catch (IOException e) {
			Logger.log(Logger.LEVEL_INFO, "IOexception in setLine");
			throw new GatewayException("file not found error.");
		}
		catch (Exception e) {
			Logger.log(Logger.LEVEL_INFO, "exception in setLine");
			this.close();
			throw new GatewayException("write error.");
		}
	}
}
