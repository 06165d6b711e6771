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
 public ServerConnection(int p, ConnectionTable h){
  port=p;
  handler=h;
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
 public void setHandler(KeyExchangeEngine hand){
  listener.setHandler(hand);
 }
 
 public void connect(InetAddress addr, int socketType, int socketTimeout, String loglevel, String logfile, boolean loginfo, String localipaddress, int delegated, int numRetry){
  listener=new ListenerThread(port,addr,socketType,socketTimeout,loglevel,logfile,loginfo,localipaddress,delegated,numRetry,this);
  setConnected(true);
 }
 
 public void disconnect(){
  if(isConnected()){
   listener.stopServer();
   setConnected(false);
  }
 }
 
 

}
