package com.xk72.charles.gui.transaction;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.xhtmlrenderer.swing.BasicPanel;

import static com.xk72.charles.gui.GuiTestSupport.onEdt;

/**
 * Starts the desktop program as "java -jar" does, serves bodies from a local server through its
 * proxy, and shows the recorded transactions in a TransactionViewFrame built as the session window
 * builds it. Viewer tabs are found by their titles, and a viewer's content is read as text.
 */
final class ViewerTestSupport {
    /**
     * Each reply is {content type, body bytes, header names and values alternating}, keyed by
     * request path without the query.
     */
    private static final Map<String, Object[]> replies = new HashMap<>();
    private static HttpServer server;
    private static int proxyPort;
    static AbstractTabbedModelViewFrame frame;
    private static JFrame window;

    private ViewerTestSupport() {
    }

    static void start(File dir, Consumer<CharlesConfiguration> configure) throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before answering, so a POST's upload is finished
            // before the reply goes out.
            exchange.getRequestBody().readAllBytes();
            // Paths never passed to serve answer "ok" as text/plain with no extra headers.
            Object[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new Object[] { "text/plain", "ok".getBytes(), new String[0] });
            exchange.getResponseHeaders().add("Content-Type", (String) reply[0]);
            String[] headers = (String[]) reply[2];
            // Headers come in name, value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException here.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] body = (byte[]) reply[1];
            // With HttpServer a length of 0 means chunked encoding, so an empty body is sent
            // chunked rather than with Content-Length 0.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        CharlesConfiguration configuration = GuiTestSupport.configuration();
        // The caller's settings are applied before the program starts, so they are in force from
        // startup.
        configure.accept(configuration);
        proxyPort = GuiTestSupport.start(dir, configuration);
        onEdt(() -> {
            // Built on the event thread, over the session frame of the recording session.
            frame = new TransactionViewFrame(CharlesFrame.getInstance().findSessionFrame(CharlesContext.getInstance().getProxyManager().getRecordingSession()));
            window = new JFrame("viewers");
            window.add(frame.getComponent());
            window.setSize(1000, 700);
            window.setVisible(true);
            return null;
        });
    }

    /**
     * Each part is null-checked so stop still works after a start that failed partway.
     */
    static void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (window != null) {
            window.dispose();
        }
        GuiTestSupport.stop();
    }

    /**
     * A later call for the same path replaces the earlier reply.
     */
    static void serve(String path, String contentType, byte[] body, String... headers) {
        replies.put(path, new Object[] { contentType, body, headers });
    }

    /**
     * Sends a request through the proxy (a POST when there is a body) and returns the transaction
     * the program recorded for it, once complete.
     */
    static Transaction fetch(String pathAndQuery, String contentType, byte[] body, String... headers) throws Exception {
        // The URL names the local server directly; the proxy set on the connection is what routes
        // it through the program.
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // Output on an HttpURLConnection makes the request a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // The response is read to the end so the exchange completes before the recorded
        // transaction is looked for.
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
        return recorded(url.getPath());
    }

    static Transaction recorded(String path) throws Exception {
        // Polls every 50 ms for up to 10 s; a transaction counts only once its end time is set.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Transaction transaction = GuiTestSupport.findTransaction(CharlesContext.getInstance().getProxyManager().getRecordingSession(), path);
            if (transaction != null && transaction.getEndTime() != null) {
                return transaction;
            }
        }
        throw new AssertionError("no complete transaction for " + path);
    }

    static void show(Object content) throws Exception {
        onEdt(() -> {
            frame.setContent(content);
            return null;
        });
    }

    /**
     * Shows this view frame in the window instead of the current one, which is returned.
     */
    static AbstractTabbedModelViewFrame use(AbstractTabbedModelViewFrame view) {
        AbstractTabbedModelViewFrame previous = frame;
        window.getContentPane().removeAll();
        window.add(view.getComponent());
        // Revalidated so the new view is laid out in the window.
        window.validate();
        frame = view;
        return previous;
    }

    /**
     * The titles of the viewer tabs (the tab sets at the bottom of each part) under the frame tab
     * with this title.
     */
    static List<String> viewerTabs(String frameTab) throws Exception {
        return onEdt(() -> {
            List<String> titles = new ArrayList<>();
            // The frame tab is selected first, so its component is the one searched for viewer
            // panes.
            for (JTabbedPane viewers : viewerPanes(selectFrameTab(frameTab))) {
                for (int i = 0; i < viewers.getTabCount(); i++) {
                    titles.add(viewers.getTitleAt(i));
                }
            }
            return titles;
        });
    }

    /**
     * Selects the viewer tab under the frame tab, as a click does, and waits until the viewer shows
     * the expected text; returns the text it shows.
     */
    static String view(String frameTab, String viewerTab, String expected) throws Exception {
        AtomicReference<Component> shown = new AtomicReference<>();
        onEdt(() -> {
            for (JTabbedPane viewers : viewerPanes(selectFrameTab(frameTab))) {
                // Every bottom pane with a tab of this title has it selected; the component of the
                // last one found is read.
                int index = viewers.indexOfTab(viewerTab);
                if (index >= 0) {
                    viewers.setSelectedIndex(index);
                    shown.set(viewers.getComponentAt(index));
                }
            }
            return null;
        });
        if (shown.get() == null) {
            throw new AssertionError("no viewer tab " + viewerTab + " in " + viewerTabs(frameTab));
        }
        String text = "";
        // Rereads every 50 ms for up to 10 s; if the text never appears, the last text read is
        // returned and the caller's assertion reports it.
        for (long end = System.currentTimeMillis() + 10000; !text.contains(expected) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            text = onEdt(() -> text(shown.get()));
        }
        return text;
    }

    static Component selectFrameTab(String title) {
        // Throws rather than returning null, so a wrong title fails with its name.
        int index = frame.tabbedPane.indexOfTab(title);
        if (index < 0) {
            throw new AssertionError("no tab " + title);
        }
        frame.tabbedPane.setSelectedIndex(index);
        return frame.tabbedPane.getComponentAt(index);
    }

    private static List<JTabbedPane> viewerPanes(Component component) {
        List<JTabbedPane> panes = new ArrayList<>();
        // Only tabbed panes with their tabs at the bottom count as viewer panes; the search still
        // descends into them, so nested panes are found too.
        if (component instanceof JTabbedPane && ((JTabbedPane) component).getTabPlacement() == SwingConstants.BOTTOM) {
            panes.add((JTabbedPane) component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                panes.addAll(viewerPanes(child));
            }
        }
        return panes;
    }

    /**
     * What a component shows, as text: text fields and labels, every cell of tables and tree tables
     * (trees fully expanded), XHTML documents, and "image WxH" for image panels.
     */
    static String text(Component component) {
        StringBuilder sb = new StringBuilder();
        if (component instanceof JTextComponent) {
            sb.append(((JTextComponent) component).getText()).append('\n');
        } else if (component instanceof JLabel) {
            sb.append(((JLabel) component).getText()).append('\n');
        } else if (component instanceof MultiImagePanel && ((MultiImagePanel) component).hasImages()) {
            sb.append("image ").append(component.getPreferredSize().width).append('\n');
        } else if (component instanceof BasicPanel && ((BasicPanel) component).getDocument() != null) {
            sb.append(((BasicPanel) component).getDocument().getDocumentElement().getTextContent()).append('\n');
        } else if (component instanceof JTable) {
            JTable table = (JTable) component;
            // The tree's row count grows as rows expand, so this loop also reaches the rows it
            // reveals and ends with the tree fully open.
            if (table instanceof JTreeTable) {
                for (int row = 0; row < ((JTreeTable) table).getTree().getRowCount(); row++) {
                    ((JTreeTable) table).getTree().expandRow(row);
                }
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int column = 0; column < table.getColumnCount(); column++) {
                    sb.append(table.getValueAt(row, column)).append(' ');
                }
                sb.append('\n');
            }
        }
        // A table's children are not walked, so its cells are not read a second time.
        if (component instanceof Container && !(component instanceof JTable)) {
            for (Component child : ((Container) component).getComponents()) {
                sb.append(text(child));
            }
        }
        return sb.toString();
    }
}
