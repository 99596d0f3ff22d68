/*
 * Runs as one ordered scenario against a single shared session window. start brings up a loopback
 * HTTP server and the program, records four requests through the program's proxy, and stores the
 * recording session's window in a static field that every test reuses. Tests run in @Order
 * sequence and depend on state left by earlier ones: test 1 leaves the sequence layout switched to
 * a table, and test 5 saves and closes the window, so nothing can run after it. Swing state is
 * read and changed inside onEdt callbacks, while polling and HTTP calls stay on the test thread.
 */
package com.xk72.charles.gui.session;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.TreeModel;

import static com.xk72.charles.gui.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Drives a session window of the running program: requests to two local hosts go through its
 * proxy, then the sequence filter and sort, a node's popup menu, Find, host focus and saving and
 * closing the session are used as a user would. Needs a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionFrameGuiTest {

    /**
     * Loopback server on a port chosen by the operating system; it is stopped in stop.
     */
    private static HttpServer server;
    /**
     * Port returned by GuiTestSupport.start; every get goes through it as an HTTP proxy.
     */
    private static int proxyPort;
    private static int serverPort;
    /**
     * Window of the recording session, looked up once in start and shared by all tests.
     */
    private static SessionFrame frame;

    @BeforeAll
    static void start(@TempDir File dir) throws Exception {
        // On a headless JVM the whole class is skipped as an assumption, not a failure; server
        // stays null in that case, which is why stop checks it.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body holds the Host header and the path with slashes turned into dashes. For
            // example, /b/c yields the word "needle-b-c", which only that body contains, while
            // "needle" appears in all four bodies; test 3 searches for both.
            byte[] body = ("body of " + exchange.getRequestHeaders().getFirst("Host") + " needle" + path.replace('/', '-')).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The length is passed up front, so the response is sent with a fixed content length
            // matching the bytes written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        serverPort = server.getAddress().getPort();

        proxyPort = GuiTestSupport.start(dir);

        for (String url : new String[] { "http://127.0.0.1:%d/a", "http://localhost:%d/a", "http://127.0.0.1:%d/b/c", "http://localhost:%d/b/d" }) {
            get(String.format(url, serverPort));
        }
        // The window is looked up only after the requests, so the recording session already holds
        // them.
        frame = onEdt(() -> CharlesFrame.getInstance().findSessionFrame(CharlesContext.getInstance().getProxyManager().getRecordingSession()));
        assertNotNull(frame, "the recording session has no window");
        // Recording and the view update asynchronously, so the test polls until the sequence data
        // source holds all four requests.
        waitFor(() -> sequenceSize() == 4, "the sequence view did not list the four requests");
    }

    @AfterAll
    static void stop() {
        // Null when the class was skipped by the headless assumption.
        if (server != null) {
            server.stop(0);
        }
        GuiTestSupport.stop();
    }

    @Test
    @Order(1)
    void sequenceFilterNarrowsAndColumnsSort() throws Exception {
        onEdt(() -> {
            // Tab 1 is used as the sequence view and tab 0 as the structure tree; the tests depend
            // on these indices.
            frame.navTabs.setSelectedIndex(1);
            return null;
        });
        waitFor(() -> onEdt(() -> ((JTree) frame.sequenceNav.getComponent()).getRowCount()) == 4, "the sequence tree shows no rows");

        // The first text field found under the sequence tab is taken as its filter field.
        JTextField filter = onEdt(() -> find((Container) frame.navTabs.getComponentAt(1), JTextField.class, null));
        onEdt(() -> {
            filter.setText("localhost");
            return null;
        });
        // Filtering on "localhost" leaves the two localhost requests, and both the data source and
        // the visible tree must shrink to two.
        waitFor(() -> sequenceSize() == 2 && onEdt(() -> ((JTree) frame.sequenceNav.getComponent()).getRowCount()) == 2, "the filter did not narrow the list");

        onEdt(() -> {
            filter.setText("");
            // Clears the filter and sets sequence layout 1, after which the navigator's component
            // is expected to become a JTable. The setting stays in the configuration for the rest
            // of the run.
            CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setSessionNavSequenceLayout(1);
            return null;
        });
        waitFor(() -> onEdt(() -> frame.sequenceNav.getComponent() instanceof JTable && ((JTable) frame.sequenceNav.getComponent()).getRowCount() == 4), "the sequence table does not list all requests");
        String firstPathDescending = onEdt(() -> {
            JTable table = (JTable) frame.sequenceNav.getComponent();
            // The enum ordinal is used as the model column index and converted to a view index
            // when reading, so a reordered column does not break the test.
            int pathColumn = com.xk72.charles.gui.session.tables.TransactionField.PATH.ordinal();
            // The first toggle sorts ascending and the second descending, so row 0 holds the
            // greatest path. Of /a, /a, /b/c and /b/d, that is /b/d.
            table.getRowSorter().toggleSortOrder(pathColumn);
            table.getRowSorter().toggleSortOrder(pathColumn);
            return String.valueOf(table.getValueAt(0, table.convertColumnIndexToView(pathColumn)));
        });
        assertEquals("/b/d", firstPathDescending);
    }

    @Test
    @Order(2)
    void popupCopyUrlCopiesTheTransactionUrl() throws Exception {
        onEdt(() -> {
            frame.navTabs.setSelectedIndex(0);
            return null;
        });
        JTree tree = (JTree) frame.activeNavigator().getComponent();
        // The transaction is located by polling the session model, and select is then retried
        // until the tree shows that node.
        Transaction transaction = waitForTransaction("localhost", "/b/d");
        // select returns false until the node is present in the structure tree, so it is polled.
        waitFor(() -> onEdt(() -> frame.select(transaction)), "the transaction is not in the structure tree");
        JPopupMenu popup = rightClickSelected(tree);
        onEdt(() -> {
            find(popup, AbstractButton.class, "Copy URL").doClick();
            popup.setVisible(false);
            return null;
        });
        // The expected URL keeps the host spelling used in the request plus the server port. The
        // clipboard is read on the test thread after the click has run on the EDT.
        assertEquals("http://localhost:" + serverPort + "/b/d", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    @Order(3)
    void findLocatesResponseBodyAndSelectsTransaction() throws Exception {
        onEdt(() -> {
            // Runs the frame's "find" action directly with a synthetic event instead of going
            // through the menu bar.
            frame.actionSwitchboard.getAction("find").actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "find"));
            return null;
        });
        waitFor(() -> onEdt(() -> frame.findDialog.isVisible()), "Edit > Find did not open the find dialog");
        JTree hits = onEdt(() -> {
            // The search text goes in through the combo box. "needle-b-c" occurs only in the /b/c
            // body, so exactly one top-level hit is expected.
            find(frame.findDialog.getContentPane(), JComboBox.class, null).setSelectedItem("needle-b-c");
            find(frame.findDialog.getContentPane(), JButton.class, "Find").doClick();
            return find(frame.findDialog.getContentPane(), JTree.class, null);
        });
        waitFor(() -> onEdt(() -> hits.getModel().getChildCount(hits.getModel().getRoot()) == 1), "the response body text was not found");
        onEdt(() -> {
            // findNext moves to the first hit, and the wait that follows expects the session
            // window to select transaction /b/c as a result.
            frame.findDialog.findNext();
            frame.findDialog.setVisible(false);
            return null;
        });
        waitFor(() -> onEdt(() -> frame.getSelectedModelNode() instanceof Transaction && "/b/c".equals(((Transaction) frame.getSelectedModelNode()).getPath())), "the hit was not selected in the session");

        // One click on Next, with no hit selected, selects the first hit (it moved two).
        onEdt(() -> {
            frame.findDialog.setVisible(true);
            find(frame.findDialog.getContentPane(), JComboBox.class, null).setSelectedItem("needle");
            find(frame.findDialog.getContentPane(), JButton.class, "Find").doClick();
            return null;
        });
        waitFor(() -> onEdt(() -> hits.getModel().getChildCount(hits.getModel().getRoot()) > 1), "needle was not found in the bodies");
        onEdt(() -> {
            TreeModel model = hits.getModel();
            // Follows the first child down from the root to the first leaf, which is the hit that
            // a single Next is expected to select.
            Object first = model.getRoot();
            while (!model.isLeaf(first)) {
                first = model.getChild(first, 0);
            }
            // Clearing the selection sets up the case where Next starts with no hit selected.
            hits.clearSelection();
            find(frame.findDialog.getContentPane(), JButton.class, "Next").doClick();
            assertEquals(first, hits.getSelectionPath().getLastPathComponent());
            return null;
        });

        // A regular expression's alternatives each match only as whole words: "needl" is never one.
        onEdt(() -> {
            find(frame.findDialog.getContentPane(), AbstractButton.class, "Whole words only").setSelected(true);
            find(frame.findDialog.getContentPane(), AbstractButton.class, "Regular expression").setSelected(true);
            find(frame.findDialog.getContentPane(), JComboBox.class, null).setSelectedItem("needl|zzz");
            find(frame.findDialog.getContentPane(), JButton.class, "Find").doClick();
            return null;
        });
        // Find is expected to be disabled while a search runs, so it being enabled again marks the
        // end; the hit count is read only after that.
        waitFor(() -> onEdt(() -> find(frame.findDialog.getContentPane(), JButton.class, "Find").isEnabled()), "the search did not finish");
        // Zero hits: "needl" never stands as a whole word in the bodies, and "zzz" does not occur.
        assertEquals(0, (int) onEdt(() -> hits.getModel().getChildCount(hits.getModel().getRoot())));
        onEdt(() -> {
            frame.findDialog.setVisible(false);
            return null;
        });
    }

    @Test
    @Order(4)
    void focusingAHostKeepsOthersUnderOtherHostsAfterClear() throws Exception {
        onEdt(() -> {
            frame.navTabs.setSelectedIndex(0);
            return null;
        });
        JTree tree = (JTree) frame.activeNavigator().getComponent();
        Host host = (Host) waitForTransaction("127.0.0.1", "/a").getParent();
        waitFor(() -> onEdt(() -> frame.select(host)), "the host is not in the structure tree");
        JPopupMenu popup = rightClickSelected(tree);
        onEdt(() -> {
            // Focuses the host, then clears the session so the tree holds only the two requests
            // made afterwards.
            find(popup, AbstractButton.class, "Focus").doClick();
            popup.setVisible(false);
            frame.clear();
            return null;
        });
        get("http://127.0.0.1:" + serverPort + "/after");
        get("http://localhost:" + serverPort + "/after");
        waitFor(() -> onEdt(() -> {
            TreeModel model = tree.getModel();
            Object root = model.getRoot();
            if (model.getChildCount(root) != 2) {
                return false;
            }
            Object other = model.getChild(root, 1);
            return model.getChild(root, 0).toString().contains("127.0.0.1") && "Other Hosts".equals(other.toString())
                && model.getChildCount(other) == 1 && model.getChild(other, 0).toString().contains("localhost");
        }), "the focused host and Other Hosts are not shown after clearing");
    }

    @Test
    @Order(5)
    void savedSessionClosesAndStopsRecording(@TempDir File dir) throws Exception {
        // This @TempDir parameter gives the method its own directory, separate from the one passed
        // to start.
        File file = new File(dir, "saved.chls");
        boolean saved = onEdt(() -> {
            // Gives the window a target file; save(false) must return true and leave a non-empty
            // file.
            frame.setFile(file);
            boolean result = frame.save(false);
            // Closing is expected to remove the window from the main frame's lookup and, as the
            // last assertion checks, leave no recording session.
            frame.setClosed(true);
            return result;
        });
        assertTrue(saved && file.length() > 0, "the session was not saved");
        waitFor(() -> onEdt(() -> CharlesFrame.getInstance().findSessionFrame(frame.getSession()) == null), "the saved session did not close");
        assertNull(CharlesContext.getInstance().getProxyManager().getRecordingSession());
    }

    /**
     * Needs exactly one selected row. It dispatches a synthetic right-button press, marked as a
     * popup trigger, at the middle of that row, then takes the menu that opened from
     * MenuSelectionManager's selected path.
     */
    private static JPopupMenu rightClickSelected(JTree tree) throws Exception {
        waitFor(() -> onEdt(() -> tree.getSelectionRows() != null && tree.getSelectionRows().length == 1), "nothing is selected");
        return onEdt(() -> {
            Rectangle bounds = tree.getRowBounds(tree.getSelectionRows()[0]);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                bounds.x + 5, bounds.y + bounds.height / 2, 1, true, MouseEvent.BUTTON3));
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            assertTrue(path.length > 0 && path[0] instanceof JPopupMenu, "no popup menu opened");
            return (JPopupMenu) path[0];
        });
    }

    /**
     * The AtomicReference carries the match out of the polling lambda, which can only return a
     * Boolean.
     */
    private static Transaction waitForTransaction(String host, String path) throws Exception {
        AtomicReference<Transaction> found = new AtomicReference<>();
        waitFor(() -> {
            found.set(findTransaction(frame.getSession(), host, path));
            return found.get() != null;
        }, "no transaction " + host + path);
        return found.get();
    }

    /**
     * Depth-first search over the model by host and path that returns the first match in child
     * order, or null.
     */
    private static Transaction findTransaction(ModelNode node, String host, String path) {
        if (node instanceof Transaction && host.equals(((Transaction) node).getHost()) && path.equals(((Transaction) node).getPath())) {
            return (Transaction) node;
        }
        for (ModelNode child : node.getChildren()) {
            Transaction found = findTransaction(child, host, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int sequenceSize() throws Exception {
        // The sequence navigator's data source is cast to NodeCache, and its size is the number of
        // nodes the sequence view lists.
        return onEdt(() -> ((com.xk72.charles.gui.session.cache.NodeCache) frame.sequenceNav.getDataSource()).size());
    }

    /**
     * Depth-first search for the first component of the given type. When text is given, only an
     * AbstractButton whose label equals it matches. Returns null when nothing matches, so callers
     * that use the result at once fail with an exception.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container instanceof JPopupMenu ? ((JPopupMenu) container).getComponents() : container.getComponents()) {
            if (type.isInstance(component) && (text == null || component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void get(String url) throws Exception {
        // Routes the request through the program's proxy on loopback and reads the whole body, so
        // the exchange has completed when this returns.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }

    /**
     * Polls every 100 ms for up to 10 s. After the deadline it evaluates the condition once more
     * and fails with the message if it is still false; exceptions from the condition propagate.
     */
    private static void waitFor(Callable<Boolean> condition, String message) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
        }
        assertTrue(condition.call(), message);
    }
}
