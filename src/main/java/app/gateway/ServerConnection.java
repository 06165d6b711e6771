package app.gateway;

import java.net.InetAddress;

public class ServerConnection {
 private int port;
 private ConnectionTable handler;
 private boolean connected;
 private ListenerThread connection;
 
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
 public void send(KeyExchange2 hand){
  connection.setHandler(hand);
 }
 
 public void connect(InetAddress addr, int socketType, int socketTimeout, String loglevel, String logfile, boolean loginfo, String localipaddress, int delegated, int numRetry){
  connection=new ListenerThread(port,addr,socketType,socketTimeout,loglevel,logfile,loginfo,localipaddress,delegated,numRetry,this);
  setConnected(true);
 }
 
 public void disconnect(){
  if(isConnected()){
   connection.stopServer();
   setConnected(false);
  }
 }
 
 

}
