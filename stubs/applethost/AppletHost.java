/*
 * Stand-in for the browser's Java plug-in, the host that can't be had here. It loads the applet
 * with its parameters, calls init() and start(), then calls the applet's public methods as a
 * page's script would: each line of standard input is one call, the method's name and then its
 * arguments, separated by blanks ("double quotes" keep blanks in one argument); each result is
 * printed. At the end of input it calls stop() and destroy().
 *
 * Run: xvfb-run -a java --limit-modules java.se -cp target/classes applethost.AppletHost CLASS [NAME=VALUE]...
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub {
  private final Map<String, String> parameters = new HashMap<String, String>();
  private boolean active;

  public static void main(String[] args) throws Exception {
    AppletHost host = new AppletHost();
    for (int i = 1; i < args.length; i++) {
      String[] p = args[i].split("=", 2);
      host.parameters.put(p[0], p.length > 1 ? p[1] : "");
    }
    Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    applet.setStub(host);
    applet.init();
    applet.start();
    host.active = true;
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      List<String> words = new ArrayList<String>();
      Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
      while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
      if (words.isEmpty()) continue;
      System.out.println("> " + call(applet, words.get(0), words.subList(1, words.size()).toArray()));
    }
    host.active = false;
    applet.stop();
    applet.destroy();
    System.exit(0);
  }

  static Object call(Applet applet, String name, Object[] args) throws Exception {
    for (Method method : applet.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        return method.invoke(applet, args);
      }
    }
    return "no method " + name + " with " + args.length + " arguments";
  }

  public boolean isActive() {
    return active;
  }

  public URL getDocumentBase() {
    // A browser gives the page's URL; here it is the working folder, like the code base.
    return getCodeBase();
  }

  public URL getCodeBase() {
    try {
      return new File(".").toURI().toURL();
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }

  public AppletContext getAppletContext() {
    // This host gives null, where a browser's plug-in returns the page's applet context.
    return null;
  }

  public void appletResize(int width, int height) {
  }
}
