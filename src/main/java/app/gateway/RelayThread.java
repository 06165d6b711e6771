package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Moves data one way between two connections. FTP commands (PORT) and replies (227 PASV) are
 * rewritten so the data channel goes through a local listener.
 */
public class RelayThread extends Thread
{
    private  SocketConnection   clientStream;
    private  SocketConnection   serverStream;
    private  SecureChannel          channel;
    private boolean 				bufferedMode;
    private int 					tokenIndex;
    private int 					pollSeconds;
    private String 					logoutMessage;
    private KeyExchangeEngine 			kxEngine;
    private boolean 				encrypted;
    private GatewaySession			context;
    public	int						dataPort;
	private int						bufferLength;
	byte[]							buffer;

	/**
	 * When an append would reach the 30000-byte limit, everything buffered is dropped, including
	 * the new data, and collection starts again empty.
	 */
	private void appendBuffer(byte[] addedData, int length) {
    	if (bufferLength + length < S_MAX_BUFFER_LEN) {
    		System.arraycopy(addedData,0, buffer, bufferLength, length);
    		bufferLength = bufferLength + length;
    	} else {
    		clearBuffer();
    	}
    	return;
    }

	/**
	 * mode true covers the passive reply: the listener targets the local address at the port from
	 * the reply. mode false covers active PORT: the target is localhost at dataPort - 10, the
	 * client's port before the delta was added. An existing entry for the port is reused.
	 */
	private void openDataListener(boolean mode) {
		// add new entry to connection table for this data channel
		KeyExchangeEngine keyExchange = context.getListener().getHandler();
		ConnectionTable table = context.getListener().getAccessControl().getHandler();

		if (mode)
		{
			int serverPort;
			InetAddress serverAddress = context.getListener().getAddress();

			serverPort = this.dataPort;
			if (!table.hasEntry(this.dataPort))
			{
				if (table.configureEntry(	this.dataPort,
										serverAddress,
										serverPort,
										RelayThread.S_FTP_DATA_MODE,
										"",
										"",
										!mode,
										"",
										pollSeconds,
										tokenIndex))
				{
					table.attachKeyExchange(keyExchange);
				}
				else
				{
					Logger.log(3, "Error on creating FTP pasv data connection listener thread.");
				}

			}
		} else {
			int serverPort = this.dataPort - 10;
			InetAddress serverAddress;
			try
			{
				serverAddress	= InetAddress.getByName(null);
			}
			catch(UnknownHostException e)
			{
				Logger.log(3, "Error creating server address while FTP active.");
				return;
			}

			if (!table.hasEntry(this.dataPort))
			{
				if (table.configureEntry(	this.dataPort,
										serverAddress,
										serverPort,
										RelayThread.S_FTP_DATA_MODE,
										"",
										"",
										!mode,
										"",
										pollSeconds,
										tokenIndex))
				{
					table.attachKeyExchange(keyExchange);
				}
				else
				{
					Logger.log(3, "Error on creating FTP active data connection listener thread.");
				}

			}
		}
		return;
	}

	private boolean isReady() {
		return context.isConnected();
	}

	/**
	 * Returns a copy of the command, or a rewritten PORT command, or null when a PORT command
	 * cannot be parsed. On null the caller sends nothing.
	 */
	private byte[] rewritePort(byte[] buffer, int len)
	{
		int												portIndex = 0;
		byte[]											tmpBuffer = null;
		InetAddress										clientAddress = null;
		String 											portStr = new String("PORT");
		String 											pasvStr = new String("PASV");

		// check for ACTIVE (PORT) or PASV mode
		String possiblePort = new String(buffer,0,len);
		if ((portIndex = possiblePort.indexOf(pasvStr)) == 0)
		{
			Logger.log(3,"Found PASV mode: at " + portIndex);
			// A PASV command is sent unchanged. It only marks the session so the following 227
			// reply is collected and rewritten.
			setDataMode(true);

			// Won't actually rewrite the PASSIVE port command
			tmpBuffer = new byte[len];
			for (int i = 0; i < len; i++)
			{
				tmpBuffer[i] = buffer[i];
			}
			return tmpBuffer;
		}
		else if ((portIndex = possiblePort.indexOf(portStr)) == 0)
		{
			Logger.log(3,"Found ACTIVE mode: at " + portIndex);

			/*
			*	we have a ACTIVE (PORT) mode change command
			*
			*	- we go through the command one comma at a time:
			*	- the first 4 fields are the client IP
			*	- field 5: high port byte
			*	- field 6: low port byte
			*
			* 	we construct the new PORT command as follows:
			*	1. remap the IP address to the local machine's
			*	2. shift the port by a fixed delta
			*	3. rebuild the whole PORT command
			*
			*/

			// parse the IP address
			// the IP will be at least upto the 4 commas
			int start = portIndex;
			int i = 0;
			boolean notFound = true;
			int comma = 0;
			int highPort = 0;
			int lowPort = 0;

			// first get local IP address
			try
			{
				// toString gives "host/address". The part after '/' with dots changed to commas
				// becomes the IP fields of the new PORT command.
				clientAddress = InetAddress.getLocalHost();
			}
			catch (java.net.UnknownHostException e)
			{
				Logger.log(3, "Error on Getting LocalIPAddress.");
				tmpBuffer = new byte[len];
				for (i = 0; i < len; i++)
				{
					tmpBuffer[i] = buffer[i];
				}

				return tmpBuffer;
			}
			String hostAndAddress = new String(clientAddress.toString());
			String remappedIP = hostAndAddress
								.substring(	hostAndAddress.indexOf("/",1) + 1,
											hostAndAddress.length())
								.replace('.',',');

			// now skip past the IP part.  Assuming that it is formed as PORT a,b,c,d,port_high,port_low\r\n
			while (notFound && (comma < 4))
			{
				if ((i = possiblePort.indexOf(',',start)) != -1)
				{
					notFound = true;
					start = i + 1;
					comma++;
				}
				else
				{
					Logger.log(3, "Error on serching the port before ACTIVE mode");
					notFound = false;
				}
			}

			// Example: "PORT 10,0,0,5,4,1\r\n" gives port 4*256+1 = 1025. Adding 10 gives 1035,
			// which is sent as 4,11 with the local IP in place of 10,0,0,5.
			if (notFound)
			{
				if ((i = possiblePort.indexOf(',',start)) != -1)
				{
					// found the port high byte marker (the first comma)
					// now we substring on it
					dataPort = Integer.parseInt(possiblePort.substring(start,i));
					dataPort *= 256;
					int lowStart = i + 1;

					if ((i = possiblePort.indexOf("\r\n",lowStart)) != -1)
					{
						String portSegment = new String();
						dataPort += Integer.parseInt(possiblePort.substring(lowStart,i));

						// use fixed delta
						dataPort += S_FTP_DELTA;

						// break back into 2 numbers
						highPort = dataPort / 256;
						portSegment = ",".concat(Integer.toString(highPort));
						portSegment = portSegment.concat(",");
                                                lowPort = dataPort % 256;
						portSegment = portSegment.concat(Integer.toString(lowPort));
						portSegment = portSegment.concat("\r\n");

						// put everything back together again
						String command = possiblePort.substring(0,portStr.length() + 1);
						command = command.concat(remappedIP);
						command = command.concat(portSegment);
						tmpBuffer = command.getBytes();
						Logger.log(3,"Creating a Listener Theread for ACTIVE data ");
						openDataListener(false);

						return tmpBuffer;
					}
					else
					{
						Logger.log(3,"Error on fetching port (second part) before ACTIVE mode");
						return null;
					}
				}
				else
				{
					Logger.log(3,"Error on fetching port (first part) before ACTIVE mode");
					return null;
				}
			}
			else
			{
				Logger.log(3,"Error on scanning IP Address from Active mode request.");
				return null;
			}
		}
		else
		{
			tmpBuffer = new byte[len];
			for (int i = 0; i < len; i++)
			{
				tmpBuffer[i] = buffer[i];
			}
			return tmpBuffer;
		}
	}

	/**
	 * Replies are collected across reads only while the session expects a PASV reply. Otherwise
	 * the input passes through unchanged.
	 */
	private byte[] rewritePasv(byte[] inBuf, int len) {
		byte[]									tmpBuffer = null;
		String 									reply;
		int										start = 0;
		int										i = 0;
		int										comma = 0;
		boolean									notFound;
		String 									preStr = new String("227 Entering Passive Mode (");
		String 									localIP = new String("127,0,0,1");
		int 									p, ipStart, ipStop;

		if (isReady()) {
			appendBuffer(inBuf,len);
			reply = new String(buffer,0,bufferLength);
		} else {
			return inBuf;
		}

		p = reply.indexOf(preStr);
		Logger.log(3,"FTP Pasv reply string is "+reply);

		// check for PASV mode
		if (p != -1) {
			notFound = true;

			// retrieve port dynamically
			start = p;
			comma = 0;
			while (notFound && (comma < 4)) {
				if ((i = reply.indexOf(',',start)) != -1) {
					notFound = true;
					start = i + 1;
					comma++;
				} else {
					Logger.log(3, "Error on serching the port before PASV mode");
					notFound = false;
				}
			}

			if (notFound) {
				ipStart = (p + preStr.length()) ;
				// start points just after the fourth comma, so ipStop is the last digit of the IP.
				// The text kept from ipStop+1 begins with ",high,low)".
				ipStop = start - 2;

				if ((i = reply.indexOf(',',start)) != -1) {
					// found the port high byte marker (the first comma)
					// now we substring on it
					dataPort = Integer.parseInt(reply.substring(start,i));
					dataPort *= 256;
					int lowStart = i + 1;

					// Example: "227 Entering Passive Mode (10,0,0,5,4,1)" sets dataPort to 1025
					// and becomes "(127,0,0,1,4,1)". The port is not shifted here.
					if ((i = reply.indexOf(')',lowStart)) != -1) {
						dataPort += Integer.parseInt(reply.substring(lowStart,i));

						// reassemble the reply with the local IP
						String returnString = new String("227 Entering Passive Mode (");
						returnString = returnString.concat(localIP);
						returnString = returnString.concat(reply.substring(ipStop + 1,reply.length()));

						// convert to bytes
						tmpBuffer = returnString.getBytes();

						// clear the buffer once the reply is rewritten
						clearBuffer();

						// Clears the PASV-expected state so later replies are not collected.
						setDataMode(false);
						Logger.log(3,"Creating a Listener Theread for PASV data. ");
						openDataListener(true);
						return tmpBuffer;

					} else {
						Logger.log(3,"Error on fetching port (second part) before PASV mode.");
						return null;
					}
				} else {
					Logger.log(3,"Error on fetching port (first part) before PASV mode.");
					return null;
				}
			} else {
				Logger.log(3,"Error on scanning IP Address from PASV mode reply.");
				return null;
			}
		} else {
			Logger.log(3,"PASV reply.");
			return inBuf;
		}
	}

    private void clearBuffer() {
    	for (int i = 0; i < bufferLength; i++) {
    		buffer[i] = 0;
    	}
    	bufferLength = 0;
    }

    private void setDataMode(boolean mode) {
    	context.setConnected(mode);
    }

    public RelayThread(	SocketConnection clientStream,
							SocketConnection serverStream,
							SecureChannel channel,
							boolean bufferedMode,
							String logoutMessage,
							int pollSeconds,
							int tokenIndex,
							KeyExchangeEngine kxEngine,
							boolean encrypted,
						    GatewaySession context)
	{
        this.clientStream=clientStream;
        this.serverStream=serverStream;
        this.channel = channel;
        this.bufferedMode = bufferedMode;
        this.logoutMessage = logoutMessage;
        this.pollSeconds = pollSeconds;
        this.tokenIndex = tokenIndex;
        this.kxEngine = kxEngine;
        this.encrypted = encrypted;
        this.context = context;
        this.dataPort = 0;
        this.bufferLength = 0;
        this.buffer = new byte[S_MAX_BUFFER_LEN];
    }

    public  void closeStreams() {
        try {
            clientStream.close();
        } catch(IOException e) { }
        try {
            serverStream.close();
        } catch(IOException e) { }
            
     }

    public void run() {
        byte[]      in = new byte[20000];
        byte[]      framed = new byte[20000 + SocketConnection.LENGTH_FIELD_SIZE + SecureChannel.MAC_LENGTH];
        byte[]      rewritten = null;
        byte[]      message;
        int         len=0;
        boolean     ok=true;

        Logger.log(3,"Check Timeout Value is:"+Integer.toString( pollSeconds ));

        while(ok) {
            try {
                // The token-removal check runs only when a poll time is set. If the token is gone,
                // the client gets the logout message and the key material is wiped before the loop
                // ends.
                if (pollSeconds > 0)
                {
                    boolean gone = MediaGuard.isTokenAbsentCached( pollSeconds,this.tokenIndex);
                    if (gone)
                    {
                        clientStream.write( logoutMessage.getBytes(), logoutMessage.length() );

                        kxEngine.wipe();
                        Logger.log( 2, "User Logged Out" );
                        throw new GatewayException("Internall Error : Media Ejected",52);
                    }

                }

                // A key exchange marked complete elsewhere means the session was cleared, so this
                // relay stops.
                if (kxEngine != null && kxEngine.isComplete()) {
                    Logger.log(3,"Session was cleared by other");
                    throw new GatewayException("Internall Error : Media Pulled",2);
                }



                len = clientStream.read(in,in.length);

                if (len > 0) {
					// Non-buffered mode decodes framed messages and passes PASV replies through
					// rewritePasv unless encrypted is set. Buffered mode rewrites PORT commands
					// unless encrypted is set, and encrypts before sending.
					if (!bufferedMode) {
						channel.write(in,0,len);
						while(channel.hasCompleteMessage()) {
							message = channel.readMessage();

							if (!encrypted) {
								if (( rewritten = rewritePasv(message,message.length)) != null) {
									serverStream.write( rewritten, rewritten.length);
								}
							} else {
								serverStream.write( message, message.length);
							}
						}
					} else {
						byte[] command = null;
						if (!encrypted) {
							if ((command = rewritePort(in,len)) != null) {
								len = command.length;
								len = channel.encryptInto(command,0,framed,0,len);
								serverStream.write(framed,len);
							}
						} else {
							len = channel.encryptInto(in,0,framed,0,len);
							serverStream.write(framed,len);
						}
					}
                }
            } catch(Exception e) {
                ok = false;

                closeStreams();
                
            } // Capture exception
            // A read of -1 means end of stream. Both sides are closed so the paired relay stops
            // too.
            if (len == -1) {
                ok = false;

                closeStreams();
            }

            try {
                // Pauses 100 ms after every pass, including passes that read data, which also
                // limits how fast the loop can spin.
                sleep(100);
            } catch (InterruptedException e) {
                ok = false;

                closeStreams();
                
            }
        }
    }

	private static final int S_FTP_DATA_MODE = 5;
	private static final int S_FTP_DELTA = 10;
	private static final int S_MAX_BUFFER_LEN = 30000;
}
