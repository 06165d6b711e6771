/*
 * Loads a PKCS#11 module once at construction and records, for each slot it reports, the token
 * label, the slot index and the label and hex id of every certificate object found. The result is
 * one flat string kept in tokens. getTokenId and getTokenNumber answer lookups by searching that
 * string for its prefixes and the ampersand separator. If the module cannot be loaded, tokens
 * stays empty, and every lookup then returns "" or -1.
 */
package app.gateway;

import COM.arx.jpkcs11.AR_JPKCS11;
import COM.arx.jpkcs11.AR_JPKCS11Info;
import COM.arx.jpkcs11.AR_JPKCS11Object;
import COM.arx.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.arx.jpkcs11.AR_JPKCS11Session;
import COM.arx.jpkcs11.AR_JPKCS11Slot;
import COM.arx.jpkcs11.AR_JPKCS11TokenInfo;
import COM.arx.jpkcs11.Native.AR_NativePKCS11;

public class TokenReader {
 
 // entries of the form token=...&tokenNum=...&label=...&id=...&
 private String tokens = "";
 /**
  * These prefixes and the separator must match what readTokens writes, because the lookup methods
  * find each field only by searching for them.
  */
 private final String tokenPrefix = "token=";
 private final String tokenNumPrefix = "tokenNum=";
 private final String labelPrefix = "label=";
 private final String idPrefix = "id=";
 private final String separator = "&";
 
 
 public TokenReader() {
  try
  {
   AR_NativePKCS11 module = (AR_NativePKCS11) AR_JPKCS11.getInstance("Sadaptor", null, 0);
   Logger.log(2,"Sadaptor loaded");
   AR_JPKCS11Info moduleInfo = module.getInfo();

   moduleInfo.toString();
   AR_JPKCS11.versionToString(moduleInfo.getCryptokiVersion());
   AR_JPKCS11.versionToString(moduleInfo.getLibraryVersion());
  
   tokens = readTokens(module);
  
   Logger.log(2,"Initialization Finished");
  }
  catch (Exception e)
  {
   Logger.log(2,"Could not load PKCS#11 module ");
   Logger.log(2,e.getMessage());
  }
 }
 
 private String readTokens(AR_NativePKCS11 module){
    AR_JPKCS11ObjectAttribute slotAttributes[], attribute;
    AR_JPKCS11Slot slots[];
    AR_JPKCS11Session session;
    
    AR_JPKCS11Slot slot;
    AR_JPKCS11Object objects[], object;
    AR_JPKCS11TokenInfo tokenInfo;
     
     String response = new String("");
     
     try
     {
      // Any exception inside this loop ends it, and the text built for the earlier slots is still
      // returned.
      slots = module.getSlotList(true);
      Logger.log(2,"found "+ slots.length + " Slots");
      for (int i=0;i<slots.length;i++){ 
       slot = slots[i];
       tokenInfo = slot.getTokenInfo();
       Logger.log(2,"got token " + i +" info");
       session = slot.openSession(4, null, null);
       Logger.log(2,"token " + i +" OpenSession");
       session.getInfo();
       Logger.log(2,"token " + i +" GetSessionInfo");
       slotAttributes = new AR_JPKCS11ObjectAttribute[1];
       slotAttributes[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
       session.findObjectsInit(slotAttributes);
       // Certificate objects are searched for with the class attribute as the only filter and the
       // argument 20 passed to findObjects.
       objects = session.findObjects(20);
       session.findObjectsFinal();
       Logger.log(2,"token " + i +" Certificates Fetched");
       
    
    // When no object array comes back, the slot gets no token entry at all, so later lookups
    // cannot find it.
    if(objects!=null){
     response = response.concat(tokenPrefix);
     response = response.concat(tokenInfo.getLabel().trim());
     response = response.concat(separator);
     response = response.concat(tokenNumPrefix);
     response = response.concat(Integer.toString(i));
     response = response.concat(separator);     
    }
    
    Logger.log(2,"Currently String1 is:" + response);
    
    if(objects!=null)
     if (objects.length>=1){ 
     
     // For each certificate, attribute 3 is written as its label and attribute 258 as its id in
     // hex, giving, for example, token=T1&tokenNum=0&label=C1&id=0a1b&.
     for (int j=0;j<objects.length;j++){
     object = objects[j];
     attribute = new AR_JPKCS11ObjectAttribute(3 , object.getAttributeValue(3));
     response = response.concat(labelPrefix);
     response = response.concat(attribute.getStringAttributeValue());
     response = response.concat(separator);
     Logger.log(2,"Currently String2 is:" + response);
     attribute = new AR_JPKCS11ObjectAttribute(258 , object.getAttributeValue(258));
     response = response.concat(idPrefix);
     response = response.concat(MediaKit.bytesToHex(attribute.getByteArrayAttributeValue()));
     response = response.concat(separator);
     Logger.log(2,"Currently String3 is:" + response);
     }
    }
    
    session.close();
    Logger.log(2,"Currently String is:" + response);
     }
    }   
     catch (Exception e)
     {
     Logger.log(2,"error when getting Info");
     }
     return response;
  }
 
 
 
 /**
  * The returned string is a copy of the list built at construction; it is not rebuilt, so tokens
  * inserted later are not shown.
  */
 public String getTokenList(){
  return new String(tokens);
 }
 
 public String getTokenId(String token,String label){
  
  try{
  String result;
  String toks = new String(tokens);
  String tok = new String(tokenPrefix.concat(token).concat(separator));
  String lab = new String(labelPrefix.concat(label).concat(separator).concat(idPrefix));
  
  int tokPos = toks.indexOf(tok);
  // The start of the next token entry bounds the search, so a label that belongs to a later token
  // is rejected. For example, with token=A&tokenNum=0&token=B&tokenNum=1&label=C&id=01&, asking
  // for token A and label C returns "".
  int nextTok = toks.indexOf(tokenPrefix, tokPos + tok.length());
  // The whole text label=<label>&id= must match, so a label that only begins with the requested
  // one does not match.
  int startPos = toks.indexOf(lab,tokPos);
  if (tokPos < 0 || startPos < 0 || (nextTok >= 0 && startPos > nextTok)) return "";
  int endPos = toks.indexOf(separator, startPos + lab.length());
  // The id runs up to the next separator; if no separator follows, substring throws and the catch
  // below returns "".
  result = toks.substring(startPos + lab.length(), endPos);
  
  return result;
  }catch(Exception e){
   Logger.log(2,"error when getting ID");
   return "";
  }
 }
 
 public int getTokenNumber(String token){
  
  try{
  String result;
  String toks = new String(tokens);
  String tok = new String(tokenPrefix.concat(token).concat(separator));
  
  int tokPos = toks.indexOf(tok);
  // A missing token gives -1, while a malformed number or any other error gives 0 in the catch
  // below.
  if (tokPos < 0) return -1;
  // tokenNum= always follows the token label within the same entry, so the first match after
  // tokPos belongs to this token.
  int startPos = toks.indexOf(tokenNumPrefix,tokPos);
  int endPos = toks.indexOf(separator, startPos);
  result = toks.substring(startPos + tokenNumPrefix.length(), endPos);
  Integer num = new Integer(result);
  
  return num.intValue();
  }catch(Exception e){
   Logger.log(2,"error when getting Token Number");
   return 0;
  }
 }
}
