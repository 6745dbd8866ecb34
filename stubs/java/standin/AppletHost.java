/*
 * STAND-IN for a browser with the Java plug-in. It loads an applet as a page would: gives it the
 * page's <param>s and an http codebase through an AppletStub, shows it in a window, calls init()
 * and start(), then calls its public methods as the page's JavaScript would, printing what each
 * returns. Its AppletContext takes the javascript: URLs that the applet hands to showDocument
 * (for which it installs a javascript: URL handler) and prints them. Like a Windows Java runtime
 * it has the Windows-MY certificate store, here through WindowsStoreProvider.
 *   java standin.AppletHost <page.properties> ['method(arg,...)' ...]
 * The page file holds the applet's code, its codebase and its params.
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {

    static {
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("javascript: URLs are run by the page");
            }
        });
        Security.addProvider(new WindowsStoreProvider());
    }

    /** The javascript: calls that the page received, in order. */
    public final List<String> pageCalls = new ArrayList<String>();

    private final URL codeBase;

    private final Map<String, String> params;

    public AppletHost(URL codeBase, Map<String, String> params) {
        this.codeBase = codeBase;
        this.params = params;
    }

    public static void main(String[] args) throws Exception {
        Properties page = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            page.load(in);
        }
        AppletHost host = new AppletHost(new URL(page.getProperty("codebase")), new HashMap(page));
        Applet applet = host.load(page.getProperty("code"));
        for (int i = 1; i != args.length; i++) {
            String name = args[i].substring(0, args[i].indexOf('('));
            String arguments = args[i].substring(name.length() + 1, args[i].length() - 1);
            host.call(applet, name, arguments.isEmpty() ? new String[0] : arguments.split(","));
        }
        System.exit(0);
    }

    /** Creates the applet, shows it in a window and starts it. */
    public Applet load(String className) throws Exception {
        Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        JFrame frame = new JFrame(className);
        frame.add(applet);
        frame.setSize(360, 180);
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
        return applet;
    }

    /** Calls a public method of the applet with String arguments, as the page's JavaScript does. */
    public Object call(Applet applet, String name, String... arguments) throws Exception {
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Method method = applet.getClass().getMethod(name, types);
        Object result = method.invoke(applet, (Object[]) arguments);
        System.out.println("page: " + name + "(" + String.join(",", arguments) + ") returned " + result);
        return result;
    }

    public void showDocument(URL url) {
        System.out.println("page: " + url);
        pageCalls.add(url.toString());
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
