/*
 * Wraps one ListenerThread that serves a local port for a ConnectionTable handler. The connected
 * flag tracks whether a listener exists, and connect must come before setHandler.
 */
package app.gateway;

import java.net.InetAddress;

public class ServerConnection {
 private int port;
 private ConnectionTable handler;
 private boolean connected;
 private ListenerThread listener;
 
 public ServerConnection(){
  port=0;
  connected=false;
 }
 public ServerConnection(int port, ConnectionTable handler){
  this.port=port;
  this.handler=handler;
  connected=false;
 }
 
 public ConnectionTable getHandler(){
  return handler;
 }
 public boolean isConnected(){
  return connected;
 }
 public int getPort(){
  return port;
 }
 public void setConnected(boolean c){
  connected=c;
 }
 public void setPort(int p){
  port=p;
 }
 /**
  * This only works after connect has created the listener.
  */
 public void setHandler(KeyExchangeEngine keyExchange){
  listener.setHandler(keyExchange);
 }
 
 public void connect(InetAddress addr, int serverPort, int mode, String proxyUserName, String proxyPassword, boolean acceptAny, String logoutMessage, int pollSeconds, int tokenIndex){
  // Any earlier listener is stopped and waited for before a new one is built, so at most one
  // listener runs per connection.
  disconnect();
  listener=new ListenerThread(port,addr,serverPort,mode,proxyUserName,proxyPassword,acceptAny,logoutMessage,pollSeconds,tokenIndex,this);
  setConnected(true);
 }
 
 public void disconnect(){
  if(isConnected()){
   listener.stopServer();
   // If the wait is interrupted, the connection is still marked as disconnected.
   try{ listener.join(); }catch(InterruptedException e){}
   setConnected(false);
  }
 }
 
 

}
