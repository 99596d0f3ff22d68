/*
 * Helpers for GUI tests that run the desktop program against local servers. useHostsFile has to
 * come first, then pages starts a loopback web server, and fetch sends a request to it through the
 * program's proxy and polls the recording session until the transaction shows up. waitForDialog
 * and press find showing JDialogs by their visible text and act on them from the Swing event
 * thread, polling until a deadline.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * For the tests that run the desktop program against a stand-in server: points host names at the
 * stand-in with a hosts file, starts the program, records pages through its proxy and reads and
 * answers the dialogs it shows.
 */
public final class StandInGuiSupport {
    public static final String PAGE = "<html><head></head>\n<body><center>Hi</center>\n<img src=\"a.png\">\n</body></html>\n";
    /**
     * The style sheet contains a vendor-prefixed property and a margin with an empty value. Tests
     * that read the recorded CSS see exactly these bytes plus the path comment added by pages.
     */
    public static final String STYLE = "a { color: red; }\nb { -webkit-box-x: 1; margin: ; }\n";
    public static final String FEED = "<rss version=\"2.0\"><channel><title>News</title></channel></rss>\n";

    private StandInGuiSupport() {
    }

    /**
     * Must run before anything resolves a host name: the JDK reads the property once.
     */
    public static void useHostsFile(String line) {
        try {
            File hosts = File.createTempFile("hosts", ".txt");
            hosts.deleteOnExit();
            Files.write(hosts.toPath(), ("127.0.0.1 localhost\n" + line + "\n").getBytes(StandardCharsets.US_ASCII));
            // With jdk.net.hosts.file set, the JDK resolves names from this file alone, so any
            // name not listed in it fails to resolve.
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A web server with an HTML page at /page.html, a style sheet at any .css path (its path in
     * a closing comment) and an RSS feed without a channel link at any .rss path.
     */
    public static HttpServer pages() throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        // Binding to loopback keeps the server local, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean css = path.endsWith(".css");
            boolean rss = path.endsWith(".rss");
            byte[] body = (css ? STYLE + "/* " + path + " */\n" : rss ? FEED : PAGE).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", css ? "text/css" : rss ? "application/rss+xml" : "text/html; charset=utf-8");
            // Sending the exact body length gives a fixed-length response, and close then ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Fetches the path through the program's proxy and returns its recorded transaction.
     */
    public static Transaction fetch(int proxyPort, HttpServer server, String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        try (InputStream in = connection.getInputStream()) {
            // Reading the whole body makes the proxy deliver the full response before polling
            // begins.
            in.readAllBytes();
        }
        // Polls every 50 ms for up to 5 s, because the recording can lag behind the client. A
        // transaction whose response status is not above 0 is not accepted yet.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Transaction transaction = GuiTestSupport.findTransaction(CharlesContext.getInstance().getProxyManager().getRecordingSession(), path);
            if (transaction != null && transaction.getResponseStatus() > 0) {
                return transaction;
            }
        }
        throw new AssertionError(path + " was not recorded");
    }

    /**
     * Waits up to 15 seconds for a dialog showing the text and returns all of its text.
     */
    public static String waitForDialog(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            AtomicReference<String> found = new AtomicReference<>();
            // The component tree is read on the event dispatch thread, and invokeAndWait holds the
            // test thread until that scan is done.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        StringBuilder all = new StringBuilder();
                        collectText(window, all);
                        // If more than one showing dialog matches, the one found last in the order
                        // of getWindows is returned.
                        if (all.indexOf(text) != -1) {
                            found.set(all.toString());
                        }
                    }
                }
            });
            if (found.get() != null) {
                return found.get();
            }
        }
        throw new AssertionError("no dialog shows \"" + text + "\"");
    }

    private static void collectText(Component component, StringBuilder all) {
        // Walks the tree depth-first, adding one line per component with text. Button text is
        // wrapped in brackets, for example "[OK]", and a button without text gives "[null]".
        // Containers are searched whatever their own kind.
        if (component instanceof JOptionPane && ((JOptionPane) component).getMessage() != null) {
            all.append(((JOptionPane) component).getMessage()).append('\n');
        } else if (component instanceof JLabel && ((JLabel) component).getText() != null) {
            all.append(((JLabel) component).getText()).append('\n');
        } else if (component instanceof AbstractButton) {
            all.append('[').append(((AbstractButton) component).getText()).append("]\n");
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collectText(child, all);
            }
        }
    }

    /**
     * Presses the button with the text in the showing dialog that has it.
     */
    public static void press(String buttonText) throws Exception {
        AtomicReference<AbstractButton> found = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                // Only the first showing dialog, in the order of getWindows, that has a matching
                // button is used.
                if (found.get() == null && window instanceof JDialog && window.isShowing()) {
                    found.set(findButton(window, buttonText));
                }
            }
        });
        if (found.get() == null) {
            throw new AssertionError("no button " + buttonText);
        }
        // invokeLater lets the test thread go on without waiting for the click's handlers, which
        // may themselves open another modal dialog.
        SwingUtilities.invokeLater(found.get()::doClick);
    }

    private static AbstractButton findButton(Component component, String text) {
        // The text must match exactly. The search is depth-first in component order, and the first
        // match wins.
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return (AbstractButton) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                AbstractButton found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
