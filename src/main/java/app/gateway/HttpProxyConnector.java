package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import java.io.IOException;
import java.net.InetAddress;

//----------------------------------------------------------------------
// HTTP PROXY CONNECTOR CLASS
// Description:
// this class given connected socket connection to the HTTP proxy
// connect to the given host with optional authentication
// if given and negotiate a connection
//----------------------------------------------------------------------
public class HttpProxyConnector {
  //----------------------------------------------------------------------
  // HTTP NO AUTHENTICATION MODE
  //----------------------------------------------------------------------
  public final static int MODE_NONE = 0;
  //----------------------------------------------------------------------
  // HTTP BASIC AUTHENTICATION MODE
  //----------------------------------------------------------------------
  public final static int MODE_BASIC = 1;
  //----------------------------------------------------------------------
  // HTTP EXTENDED AUTHENTICATION MODE------Other Mode Not Implemented
  //----------------------------------------------------------------------
  public final static int MODE_EXTRA = 2;
  //----------------------------------------------
  // the connection to the proxy
  //----------------------------------------------
  private SocketConnection connection;
  //----------------------------------------------
  // the target data
  //----------------------------------------------
  private InetAddress targetAddress;
  /**
   * The target is sent to the proxy as a literal address, never as a host name.
   */
  private int targetPort;
  //----------------------------------------------
  // http proxy data for authentication
  //----------------------------------------------
  private static int authMode;
  /**
   * These are static, so one proxy address, port and auth mode apply to every connector in the
   * process.
   */
  private static InetAddress proxyAddress;
  private static int proxyPort;
  private String userName;
  private String password;
  //----------------------------------------------
  // data
  //----------------------------------------------
  private final String proxyConnectCmd = "CONNECT ";
  private final String proxyConnectCmdAppendix = " HTTP/1.0";
  private final String proxyUserAgent = "User-agent: Mozilla/4.0";
  private final String proxyAuthorizationCmd = "Proxy-authorization: Basic ";
  /**
   * Success is decided only by this text appearing anywhere in the first chunk of the reply.
   */
  private final String proxyAuthenticationCmdOK = " 200";
  /**
   * This is matched with a space on both sides. Any other reply that lacks the success text counts
   * as a connection error.
   */
  private final String proxyAuthenticationCmdRespError = " 407 ";
  //----------------------------------------------
  // line ending
  //----------------------------------------------
  private final byte[] lineEnding = {13,10};
  private final int timeoutMillis = 1000;
  public HttpProxyConnector(  SocketConnection connection,  InetAddress targetAddress,  int targetPort){    this.connection = connection;    this.targetAddress = targetAddress;    this.targetPort = targetPort;  }
  //----------------------------------------------
  // set the http proxy authentication
  //----------------------------------------------
  boolean useAuthentication = false;  
  /**
   * A null name or password throws here; pass empty strings to disable authentication.
   * Authentication is on when either of the two is non-empty.
   */
  public HttpProxyConnector(  SocketConnection connection,  InetAddress targetAddress,  int targetPort,  String userName,  String password){    this.connection = connection;    this.targetAddress = targetAddress;    this.targetPort = targetPort;    this.userName = new String(userName);    this.password = new String(password);    if(!userName.equals("") || !password.equals("")) {      useAuthentication = true;     } 
  }
  // encodes an ASCII string to base 64
  private String base64Encode(String data){    int length = data.length();    Base64Encoder encoder = new Base64Encoder();    byte[] encoded = encoder.encode(data.getBytes(),length);    return new String(encoded);  }
  // negotiate the http proxy, send host, port, and
  // authentication information.
  private void sendConnectRequest() throws java.io.IOException  {
    String request = proxyConnectCmd+targetAddress.getHostAddress()+":"+this.targetPort+proxyConnectCmdAppendix+"\r\n"+proxyUserAgent+"\r\n";
    if(this.useAuthentication)
      {
        // send the base 64 encoded name:password
        request += proxyAuthorizationCmd +  base64Encode(userName+":"+password)+"\r\n";
      }
    // The empty line ends the header block. Without it the proxy keeps waiting for more headers.
    request = request + "\r\n";
    // Every part of the request is ASCII, because the credentials are base64-encoded. The char
    // count therefore equals the number of bytes written.
    int length = request.length();
    byte[] b     = request.getBytes();
    try
    {
      //------------------------------------
      // write the message
      //------------------------------------
      connection.write(b,length);
    }catch (java.io.IOException e)
    {
      // connection.write has already closed the socket before this rethrow.
      Logger.log(2, "Http proxy: error in connect");
      throw e;
    }
  }
  // set the proxy server address
  public static void setProxyAddress(InetAddress address){    proxyAddress = address;  }
  // set the proxy server port
  public static void setProxyPort(int port){ proxyPort = port; }
  // get the proxy server address to connect to
  public static InetAddress getProxyAddress(){    return proxyAddress;  }
  // get the proxy server port to connect to
  public static int getProxyPort() {    return proxyPort;  }
  // get the mode for connecting
  // the modes are MODE_NONE, MODE_BASIC, MODE_EXTRA
  public static int getAuthMode() {    return authMode;  }
  // connect and negotiate a connection
  public void connect() throws GatewayException, IOException  {    sendConnectRequest();     readConnectResponse();  }
  //----------------------------------------------------------------------
  // METHOD READ PROXY CONNECT
  // Description:
  // read the return value of the proxy server
  //----------------------------------------------------------------------
  private void readConnectResponse() throws IOException, GatewayException  {
    // Only one read of up to 1000 bytes is made, so the status line must arrive in it. Any rest of
    // the reply stays unread on the socket.
    byte[] buffer = new byte[1000];
    int length;
    try
    {
      //---------------------------------------------
      // read the message into the temporary buffer
      //---------------------------------------------
      length = connection.read(buffer,1000);
    } catch (IOException e)
    {
      Logger.log(2, "Http proxy: error in recieve");
      throw e;
    }
    //------------------------------------------------------
    // check if connection status value was success or fail
    //------------------------------------------------------
    String result = new String(buffer,0,length);
    if(result.indexOf(proxyAuthenticationCmdOK) == -1)
      {
        GatewayException gex;
        if(result.indexOf(proxyAuthenticationCmdRespError) != -1)
          gex = new GatewayException("Http Proxy: Authentication Error");
        else
          gex = new GatewayException("Http Proxy: Connection error");
        throw gex;
      }
  }
  // set the mode for connecting
  // the modes are MODE_NONE, MODE_BASIC, MODE_EXTRA
  public static void setAuthMode(int mode) {    HttpProxyConnector.authMode = mode;  }
}
