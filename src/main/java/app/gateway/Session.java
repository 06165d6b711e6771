/*
 * Holds the state of one peer session: the key-exchange kind and type, the peer id, the media kit,
 * and the current SecureSession key. The session counts as cleared from construction until
 * setSessionKey succeeds, and clearSession only sets the flag back. The stored key object itself
 * is never replaced by clearing.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;

public class Session {
 
 public static final int TYPE_DEFAULT = 0;
 public static final int TYPE_PRIVATE = 1;
 protected int kxKind; 
 protected SecureSession sessionKey;
 protected short peerId;
 protected MediaKit mediaKit; 
 private byte kxType;
 private boolean cleared;
 private int tokenMode;
 
 public Session() {
  
  // All four constructors start with the same defaults: kind 1, an empty SecureSession, peer id -1
  // and the cleared flag set; they differ only in whether the media kit and type are passed in.
  kxKind=1;
  sessionKey=new SecureSession();
  peerId=-1;
  mediaKit=new MediaKit();
  kxType = TYPE_DEFAULT;
  cleared = true;
 }
 
 public Session(MediaKit mediaKit) {
  
  kxKind=1;
  sessionKey=new SecureSession();
  peerId=-1;
  this.mediaKit=mediaKit;
  kxType = TYPE_DEFAULT;
  cleared = true;
 }
 
 public Session(byte kxType) {
  
  kxKind=1;
  sessionKey=new SecureSession();
  peerId=-1;
  mediaKit=new MediaKit();
  this.kxType = kxType;
  cleared = true;
 }
 
 public Session(MediaKit mediaKit, byte kxType) {
  
  kxKind=1;
  sessionKey=new SecureSession();
  peerId=-1;
  this.mediaKit=mediaKit;
  this.kxType = kxType;
  cleared = true;
 }
 
 /**
  * Only the flag changes; the SecureSession from the last setSessionKey call is still returned by
  * getSessionKey.
  */
 public void clearSession(){
  
  Logger.log(3, "Cleared Session called");
  cleared=true;
 }
 
 public int getKxKind(){
  
  return kxKind;
 }
 
 public byte getKxType() {
  
  return kxType;
 }
 
 public short getPeerId(){
  
  return peerId;
 }
 
 public SecureSession getSessionKey(){
  
  return sessionKey;
 }
 
 /**
  * Each call writes a log entry as well as returning the flag.
  */
 public boolean isCleared() {
  
  Logger.log(3, new StringBuffer("Cleared Session = ").append(cleared).toString());
  return cleared;
 }
 
 public MediaKit getMediaKit(){
  
  return mediaKit;
 } 
 
 public void setKxKind(int i) {
  
  kxKind=i;
 }
 
 public void setPeerId(short i){
  
  peerId=i;
 }
 
 public void setTokenMode(int mode){
  
  tokenMode=mode;
 }
 
 public void setSessionKey(byte[] sessionKey, int offset, int sessionLength) throws GatewayException{
  
  // The new SecureSession is built before it is assigned, so if its constructor throws
  // GatewayException, the previous key and the cleared flag stay as they were.
  this.sessionKey=new SecureSession(sessionKey,offset,sessionLength);
  Logger.log(3, "Session set");
  cleared=false;
 }
 
}
