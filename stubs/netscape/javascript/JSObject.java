/*
 * Stand-in for the browser's JavaScript bridge (the page that hosts the applet can't be had here):
 * the window of any applet, whose eval prints the script it is given instead of running it.
 * JDK 17's own jdk.jsobject module holds this package, so the build and the host run with
 * --limit-modules java.se.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
  public static JSObject getWindow(Applet applet) {
    return new JSObject();
  }

  public Object eval(String script) {
    System.out.println("script: " + script);
    // Always null; the real eval returns the script's result.
    return null;
  }
}
