/*
 * Shows a message to the user by calling a JavaScript function named MyAlert in the page hosting
 * the applet; any failure is printed to standard output instead of being thrown.
 */
package app.gateway;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class MessageBox {
 public MessageBox(Applet app, String msg){
  try{
   JSObject win = JSObject.getWindow(app);
   // escape the text so it stays inside the JavaScript string literal
   String safeMsg = msg == null ? null : msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
   String javascriptMessage="MyAlert('"+safeMsg+"')";
   win.eval(javascriptMessage);
  }catch(Exception e){
   System.out.println("exception in MessageText constructor");
   e.printStackTrace();
  }
 }
}
