package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import crypto.core.BufferedCipher;
import crypto.core.OfbBlockCipher;
import app.crypto.des.DesCipher;
import app.crypto.des.DoubleDesCipher;
import app.crypto.des.RC4;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import crypto.hash.Sha1Digest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

 // This class completely encapsulates the unserialization/serialization
 // of incoming/outgoing application messages
 // once a client/server has established a secure channel.
 public class SecureChannel {

   /**
    * Only the first four bytes of each digest travel on the wire.
    */
   protected static final  int     MAC_LENGTH = 4;
   /**
    * The two labels both derive the MAC keys and seed the OFB ciphers of each direction.
    */
   protected static final  byte [] RECV_LABEL = {'1','2','3','4','5','6','7','8'};
   protected static final  byte [] SEND_LABEL = {'A','b','C','d','E','f','g','H'};
   protected static final  int     BUFFER_SIZE = 5120;

   protected SecureSession session;
   private ServerCapabilities capabilities;
   private byte[] sendKey;   // The authenticating key for the channel.
   private byte[] recvKey;  // The decrypting key for the channel.
   private BufferedCipher sendCipher;
   private BufferedCipher recvCipher;
   private byte[] macKeyOut;       // outgoing MAC
   private byte[] macKeyIn;       // incoming MAC
   private Digest macEngine;
   private boolean authenticating;
   private ByteArrayOutputStream buffer;
   /**
    * Payload length from the current frame's header. Zero means the header is not read yet.
    */
   private short pendingLength;


   public SecureChannel() {
     // Capabilities and session must be set before any read or encrypt call.
     sendKey = new byte[16]; // The authenticating key for the channel.
     recvKey = new byte[16];  // The decrypting key for the channel.
     capabilities = null;
     session = null;
     macKeyOut = null;
     macKeyIn = null;
     buffer = new ByteArrayOutputStream();
     pendingLength = 0;
     macEngine = null;
     authenticating = false;
  }

   public SecureChannel(
       byte[] sendKey,
       byte[] recvKey,
       ServerCapabilities capabilities,
       SecureSession session) {
     macKeyOut = null;
     macKeyIn = null;
     this.sendKey = sendKey;
     this.recvKey = recvKey;
     this.capabilities = capabilities;
     this.session = session;
     pendingLength = 0;

    // Auth mode 1 uses MD5 and mode 2 uses SHA-1. Any other value means no MAC and no length
    // framing.
    if (capabilities.getAuthMode() == 1) {
        authenticating = true;
        macEngine = new Md5Digest();
    }
    else if (capabilities.getAuthMode() == 2) {
        authenticating = true;
        macEngine = new Sha1Digest();
    }

    // The initial MAC keys for the two peers are generated.
    if (authenticating) {
        try {
          // macKeyOut is H(session key || SEND_LABEL) and macKeyIn is H(session key ||
          // RECV_LABEL).
          macEngine.update(getSessionKeyBytes(), 0, getSessionKeyBytes().length);
          macEngine.update(SEND_LABEL,0,SEND_LABEL.length);
          macKeyOut = macEngine.digest();
          macEngine.update(getSessionKeyBytes(), 0, getSessionKeyBytes().length);
          macEngine.update(RECV_LABEL, 0, RECV_LABEL.length);
          macKeyIn = macEngine.digest();
        }
        catch (GatewayException e) {
          macKeyOut = null;
          macKeyIn = null;
        }
    }

    buffer = new ByteArrayOutputStream(BUFFER_SIZE);

    // Symmetric flag 2 selects DES, 4 selects RC4 and 0 means plain copy. With DES, key size code
    // 4 uses the 16-byte key. Any other code uses the first 8 bytes.
    if (capabilities.getSymmetricFlag() == 2) {
      // DES
      if (capabilities.getKeySizeCode() == 4) {
        // 3DES
        sendCipher = new OfbBlockCipher(
          new DoubleDesCipher(this.sendKey),SEND_LABEL,true);
        recvCipher = new OfbBlockCipher(
          new DoubleDesCipher(this.recvKey),RECV_LABEL,false);

      } else {
        // 56 bit key simple DES
        this.sendKey = new byte[8];
        this.recvKey = new byte[8];
        System.arraycopy(sendKey,0,this.sendKey,0,8);
        System.arraycopy(recvKey,0,this.recvKey,0,8);
        sendCipher = new OfbBlockCipher(
          new DesCipher(this.sendKey),SEND_LABEL,true);
        recvCipher = new OfbBlockCipher(
          new DesCipher(this.recvKey),RECV_LABEL,false);

      } // build DES cipher

    } else if (capabilities.getSymmetricFlag() == 4) {

        // keyed cipher, keys cut to the configured key size
        if (capabilities.getKeySizeCode() != 4) {
          // For example, 40 key bits gives a 5-byte key. Code 4 keeps the full arrays.
          int len = capabilities.getKeyBits()/8;
          this.sendKey = new byte[len];
          this.recvKey = new byte[len];
          System.arraycopy(sendKey,0,this.sendKey,0,len);
          System.arraycopy(recvKey,0,this.recvKey,0,len);
        }

        sendCipher = new RC4(this.sendKey);
        recvCipher = new RC4(this.recvKey);
    }
  }

  /**
   * Received bytes are appended as-is. The buffer may hold part of a frame or several frames.
   */
  public void write(byte[] buf, int start, int len) {
    buffer.write(buf,start,len);
  }

  // This is the most important method of the secure channel.
  // It reads the buffered input, checks integrity, and produces
  // a byte [].  It returns null if no complete message is buffered
  // and throws an exception if there is a data integrity failure.

  public byte[] readMessage() throws GatewayException {
    byte[] buf = null;
    byte[] temp = null;
    int pos = 0;
    int len = 0;
    //----------------------------------------------
    // check if we have a complete message, if not return null
    //----------------------------------------------
    if (hasCompleteMessage()) {
      //----------------------------------------------
      // Read the buffer
      //----------------------------------------------
      temp = buffer.toByteArray();
      //----------------------------------------------
      // set the length of the buffer we will return
      //----------------------------------------------
      if (authenticating) {
        // A frame is a 2-byte length, then the encrypted payload, then the MAC. pos skips the
        // length field.
        len = pendingLength;
        pos = 2;
      } else {
        // Without authentication there is no framing: everything buffered is one message.
        len = temp.length;
      }
      buf = new byte[len];
      //----------------------------------------------
      // process the bytes
      //----------------------------------------------
      if (capabilities.getSymmetricFlag() != 0) {
        if (capabilities.getSymmetricFlag() == 2) {
          // Both ciphers are stream ciphers whose state carries over, so frames must be decrypted
          // exactly in arrival order.
          recvCipher.processBytes(temp,pos,buf,0,len);
        } else if (capabilities.getSymmetricFlag() == 4) {
          recvCipher.processBytes(temp,pos,buf,0,len);
        }
      } else {
        System.arraycopy(temp,pos,buf,0,len);
      }
      //----------------------------------------------
      // clear the buffer
      //----------------------------------------------
      clearBuffer();
      //----------------------------------------------
      // now process the MAC
      //----------------------------------------------
      if (authenticating) {
        // The MAC is chained: the new key is H(previous key || plaintext), and its first four
        // bytes must match the frame. Both peers must process the same messages in the same order.
        macEngine.update(macKeyIn, 0, macKeyIn.length);
        macEngine.update(buf, 0, len);
        macKeyIn = macEngine.digest();

        if (! ByteUtils.regionEquals(macKeyIn, 0, temp, pos+len, MAC_LENGTH)) {
          throw new GatewayException("Decrypt Failed Due To Data Integrity Problem", 19);
        }
        // Reset so that the next call parses a fresh header.
        pendingLength = 0;

        // Bytes beyond this frame are put back for the next call.
        if (temp.length > pos + len + MAC_LENGTH) {
          write(temp,pos+len+MAC_LENGTH,temp.length-(pos+len+MAC_LENGTH));
        }
      }
    } // if read message

    return(buf);
  }

  public boolean hasCompleteMessage() throws GatewayException{
    if (authenticating) {
      if (pendingLength == 0) {
        try {
          if (buffer.size() < 2) {
            return(false);
          }
          ByteArrayInputStream bui = new ByteArrayInputStream(buffer.toByteArray(),0,2);
          // The header is parsed once per frame and cached until the frame is consumed.
          pendingLength = new DataReader(bui).readShort();
        } catch (java.io.IOException e ) {
          throw new GatewayException("Decrypt Failed Due To Data Integrity Problem",19);
        }
      }

      // For example, pendingLength 100 needs 2 + 100 + 4 = 106 buffered bytes.
      if (buffer.size() >= SocketConnection.LENGTH_FIELD_SIZE + pendingLength + MAC_LENGTH) {
        return(true);
      }
    } else if (buffer.size() > 0) {
      return(true);
    }

    return(false);
  }

  public byte[] getSessionKeyBytes() throws GatewayException {
    return(session.getKeyStream().toByteArray());
  }

  public void setCapabilities(ServerCapabilities capabilities) {
    this.capabilities = capabilities;
  }

  public void setSession(SecureSession session) {
    this.session = session;
  }

  // this method is unimplemented, it returns the length unchanged
  public int processWithStream(
    byte[] inA,
    int inS,
    byte[] outA,
    int outS,
    int len,
    ByteArrayInputStream ins,
    Integer isResponse) throws GatewayException {
      // No bytes are touched; the length comes back as given.
      return(len);
  }

  // this method is unimplemented
  public int processInto(
    byte[] outA,
    byte[] RequestBytes,
    ByteArrayInputStream ins,
    Integer isResponse) throws GatewayException
  {
    return(processWithStream(
        outA,
        0,
        new byte[outA.length+pendingLength],
        0,
        outA.length,ins,isResponse));
  }

  // convert a stream of bytes into an encrypted stream of bytes.
  //
  public byte[] encrypt(byte[] in) throws GatewayException {
    // When authenticating, the output is 6 bytes longer than the input: the length field plus the
    // MAC.
    byte[] response = new byte[in.length + (authenticating ? MAC_LENGTH + SocketConnection.LENGTH_FIELD_SIZE : 0)];
    encryptInto(in,0,response,0,in.length);
    return(response);
  }

  // convert a stream of bytes into an encrypted stream of bytes.

  public int encryptInto(byte[] in, int start, byte[] out, int start2, int len)
      throws GatewayException {
    byte[] temp = null;

    // length written into the length field
    short mylen = (short)len;

    //----------------------------------------------
    // process input message using symmetric cipher
    //----------------------------------------------
    if (capabilities.getSymmetricFlag() != 0) {
      if (capabilities.getSymmetricFlag() == 2) {
          // The ciphertext goes into out first and is reframed below when authenticating.
          sendCipher.processBytes(in,start,out,start2,len);
      } else if (capabilities.getSymmetricFlag() == 4) {
          sendCipher.processBytes(in,start,out,start2,len);
      }
    } else {
      System.arraycopy(in,start,out,start2,len);
    }

    //----------------------------------------------
    // if secure channel prefix the length and append the MAC to message
    //----------------------------------------------

    if (authenticating) {
      try {

        // The MAC covers the plaintext, chained on the previous outgoing key.
        macEngine.update(macKeyOut, 0, macKeyOut.length);
        macEngine.update(in,start,len);
        macKeyOut = macEngine.digest();

        ByteArrayOutputStream bao = new ByteArrayOutputStream (in.length + macKeyOut.length + SocketConnection.LENGTH_FIELD_SIZE);
        DataOutputStream dos = new CountingDataOutputStream(bao);

        // For example, len 10 gives a 16-byte frame. The length field itself carries only the
        // payload length, mylen.
        short msgLen = (short) (MAC_LENGTH + len + SocketConnection.LENGTH_FIELD_SIZE);
        dos.writeShort(mylen);
        dos.write(out,start2, len);
        dos.write(macKeyOut,0,MAC_LENGTH);
        temp = bao.toByteArray();
        // The framed message overwrites the ciphertext in place, so out needs len + 6 bytes from
        // start2.
        System.arraycopy(temp,0, out,start2,msgLen);
        len = msgLen;
      }
      catch (java.io.IOException e) {
        throw new GatewayException("KX0Message: IOException " + e.toString(),18);
      }
    }
    return(len);
  }

  /**
   * This also discards any partial frame and resets nothing else.
   */
  public void clearBuffer() {
    buffer.reset();
  }

}
