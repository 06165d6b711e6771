/*
 * Wraps a TCP socket with buffered streams and offers raw reads, a peek that leaves data unread,
 * length-prefixed message reads and flushed writes. Any IOException in a read, peek or write
 * closes the socket before it is rethrown, so the object cannot be used after a failure.
 */
package app.gateway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

// this class provides services for a connected socket:
//read, write, readMessage, peek, and close.
public class SocketConnection {

  // maximum message length
  public static final short MAX_MESSAGE_SIZE     = 2000;
  // constants
  public static final short LENGTH_FIELD_SIZE    = 2;
  /**
   * Stream buffer size for the constructors that take no size, and the mark limit used by peek and
   * readMessage.
   */
  public static final int   DEFAULT_BUFFER_SIZE  = 1000;
  public static final int   NO_TIMEOUT           = -1;
  private Socket socket;
  // input and output streams for this connection
  private BufferedInputStream input;
  private BufferedOutputStream output;

  public SocketConnection (InetAddress host,int port) throws IOException  {
    socket = new Socket(host,port);

    try  {
      // If wrapping the streams fails, the already connected socket is closed before the exception
      // is rethrown; if new Socket itself fails, nothing was opened.
      input = new BufferedInputStream(socket.getInputStream(), DEFAULT_BUFFER_SIZE);
      output = new BufferedOutputStream(socket.getOutputStream(), DEFAULT_BUFFER_SIZE);
    }
    catch (java.io.IOException e)    {
      close();
      throw e;
    }
  }

  public SocketConnection (InetAddress host,int port, int bufferSize) throws IOException  {
    socket = new Socket(host,port);

    try  {
      input = new BufferedInputStream(socket.getInputStream(), bufferSize);
      output = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
    }
    catch (java.io.IOException e)    {
      close();
      throw e;
    }
  }

  public SocketConnection(Socket socket) throws IOException  {
    // The passed socket becomes owned by this object: close() closes it.
    this.socket = socket;
    try  {
      input = new BufferedInputStream(this.socket.getInputStream(), DEFAULT_BUFFER_SIZE);
      output = new BufferedOutputStream(this.socket.getOutputStream(), DEFAULT_BUFFER_SIZE);
    }
    catch (java.io.IOException e)    {
          close();
          throw e;
    }
  }

  // different buffer size constructor to optimize performance
  public SocketConnection(Socket socket, int bufferSize) throws IOException {
    this.socket = socket;
    try {
      input = new BufferedInputStream(this.socket.getInputStream(), bufferSize);
      output = new BufferedOutputStream(this.socket.getOutputStream(), bufferSize);
    }
    catch (java.io.IOException e) {
      close();
      throw e;
    }
  }

  public static InetAddress readAddress(DataInputStream dataIn) throws UnknownHostException, IOException {
    int w;
    int x;
    int y;
    int z;

    w = dataIn.readUnsignedByte();
    x = dataIn.readUnsignedByte();
    y = dataIn.readUnsignedByte();
    z = dataIn.readUnsignedByte();

    return( InetAddress.getByName(new String( w + "." + x + "." + y + "." + z)));
  }

  public void close() throws java.io.IOException {
      // Closing the socket also closes both of its streams, so the buffered streams need no
      // separate close.
      socket.close();
  }

  public int peek (byte[] buffer, int len) throws java.io.IOException {

    try {
      DataReader dataIn = new DataReader(input);
      dataIn.mark(DEFAULT_BUFFER_SIZE);
      len = dataIn.read(buffer,0,len);
      // Rewinding to the mark leaves the peeked bytes for the next read; len now holds how many
      // bytes were actually read, which can be fewer than asked.
      dataIn.reset();
    } // try block
    catch (java.io.IOException e) {
      close();
      throw e;
    }

    return(len);
  }

  public int read (byte[] buffer, int len) throws java.io.IOException {

    try {
      // This is a single read call, so fewer than len bytes may come back, and -1 means end of
      // stream.
      len = input.read(buffer,0,len);
    }
    catch (java.io.IOException e) {
      close(); // close
      throw e;
    }
    return(len);
  }

  public int readMessage (
            byte[] buffer,
            boolean lengthIncludesField) throws EOFException, IOException {

    try {

      DataReader dataIn = new DataReader(input);
      dataIn.mark(DEFAULT_BUFFER_SIZE);
      short len = dataIn.readShort();
      // Only the length is peeked here; after reset, the length field is read again into buffer
      // together with the body.
      dataIn.reset();

      int countedFieldSize = 0;

      if (lengthIncludesField) {
          // When the length counts its own two bytes, the total to read is len; otherwise it is
          // len plus two. E.g. len 10 reads 10 bytes when true and 12 when false, and that total
          // is returned.
          countedFieldSize = 2;
      }

      // len is a signed short, so negative values also fail this check.
      if (len < LENGTH_FIELD_SIZE || len > MAX_MESSAGE_SIZE) {
        throw new IOException ("PW message len is not correct");
      }

      //---------------------------------------------
      // Protect from buffer overflow,
      // the len should never be bigger then bufer size
      //---------------------------------------------
      if (len - countedFieldSize + LENGTH_FIELD_SIZE > buffer.length) {
        throw new IOException ("Buffer is smaller then the message to read");
      }
      //---------------------------------------------
      // read the message into the outproccessing buffer
      //---------------------------------------------
      dataIn.readFully(buffer,0,len - countedFieldSize +LENGTH_FIELD_SIZE);

      return(len + LENGTH_FIELD_SIZE - countedFieldSize);

    } // try block
    catch (java.io.IOException e) {
      close(); // close
      throw e;
    }

  }

  //--------------------------------
  // Updates tcp properites
  //--------------------------------
  public void setSoLinger(  boolean linger,  int flush  ){    try {      socket.setSoLinger(linger,flush);    }    catch (Exception e) {      Logger.log(1,"setSoLinger");    }  }
  /**
   * Timeout is in milliseconds, and 0 waits forever; a failure is only logged.
   */
  public void setTimeout(int timeout )  {    try{      socket.setSoTimeout(timeout);    }catch (Exception e){      Logger.log(1,"setSoTimeout");     }  }
  /**
   * true turns off Nagle's algorithm so small writes go out at once; a failure is only logged.
   */
  public void setNoDelay(boolean delay)  {    try    {      socket.setTcpNoDelay(delay);    }    catch (Exception e)    {      Logger.log(1,"setSoTimeout");     }  }
  // write
  public void write(  byte[] buf,int len) throws java.io.IOException{    try {      output.write(buf,0,len);      output.flush();    }     catch (java.io.IOException e) {      close();     throw e;   }  }
 }
