package app.gateway;

import app.gateway.GatewayErrors.GatewayException;

public class Session {
 
 public static final int TYPE_DEFAULT = 0;
 public static final int TYPE_PRIVATE = 1;
 protected int sessionId; 
 protected SecureSession sessionKey;
 protected short slotId;
 protected MediaKit info; 
 private byte flags;
 private boolean cleared;
 private int tokenMode;
 
 public Session() {
  
  sessionId=1;
  sessionKey=new SecureSession();
  slotId=-1;
  info=new MediaKit();
  flags = TYPE_DEFAULT;
  cleared = true;
 }
 
 public Session(MediaKit info) {
  
  sessionId=1;
  sessionKey=new SecureSession();
  slotId=-1;
  this.info=info;
  flags = TYPE_DEFAULT;
  cleared = true;
 }
 
 public Session(byte flags) {
  
  sessionId=1;
  sessionKey=new SecureSession();
  slotId=-1;
  info=new MediaKit();
  this.flags = flags;
  cleared = true;
 }
 
 public Session(MediaKit info, byte flags) {
  
  sessionId=1;
  sessionKey=new SecureSession();
  slotId=-1;
  this.info=info;
  this.flags = flags;
  cleared = true;
 }
 
 public void clearSession(){
  
  Logger.log(3, "Cleared Session called");
  cleared=true;
 }
 
 public int getSessionId(){
  
  return sessionId;
 }
 
 public byte getFlags() {
  
  return flags;
 }
 
 public short getSlotId(){
  
  return slotId;
 }
 
 public SecureSession getSessionKey(){
  
  return sessionKey;
 }
 
 public boolean isCleared() {
  
  Logger.log(3, new StringBuffer("Cleared Session = ").append(cleared).toString());
  return cleared;
 }
 
 public MediaKit getInfo(){
  
  return info;
 } 
 
 public void setSessionId(int i) {
  
  sessionId=i;
 }
 
 public void setSlotId(short i){
  
  slotId=i;
 }
 
 public void setTokenMode(int mode){
  
  tokenMode=mode;
 }
 
 public void setSession(byte[] sessionKey, int offset, int sessionLength) throws GatewayException{
  
  this.sessionKey=new SecureSession(sessionKey,offset,sessionLength);
  Logger.log(3, "Session set");
  cleared=false;
 }
 
}
