package com.xk72.charles.gui;

import com.renleto.util.ConfigurationFiles;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Starts the desktop program as "java -jar" does and finds its components as a user sees them.
 */
public final class GuiTestSupport {
    private GuiTestSupport() {
    }

    /** Starts the main window with its proxy on a free port and returns that port. */
    public static int start(File dir) throws Exception {
        return start(dir, configuration());
    }

    /** New settings as the program makes them, without the update check at start. */
    public static CharlesConfiguration configuration() {
        CharlesConfiguration configuration = new CharlesConfiguration();
        configuration.init();
        // The update check is off so a start makes no update request. Callers that test the check
        // switch it back on.
        configuration.getStartupConfiguration().setCheckUpdates(false);
        return configuration;
    }

    /** Starts the main window with the settings, its proxy on a free port, and returns that port. */
    public static int start(File dir, CharlesConfiguration configuration) throws Exception {
        int proxyPort;
        // The socket is closed at once so the proxy can bind the port it was given.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        configuration.getProxyConfiguration().setPort(proxyPort);
        File configFile = new File(dir, "test.config");
        // The settings go through a file because Main takes them from -config, as a user's start
        // does.
        ConfigurationFiles.writeToFile(configFile, configuration);
        File data = new File(dir, "data");
        data.mkdirs();
        // charles.data must be set before Main.main so the program keeps its data in the test
        // directory.
        System.setProperty("charles.data", data.getPath());
        Main.main(new String[] { "-config", configFile.getPath() });
        return proxyPort;
    }

    /**
     * Each step checks for null so this can run in a finally block after a start that stopped part
     * way.
     */
    public static void stop() {
        if (CharlesContext.getInstance() != null && CharlesContext.getInstance().getProxyManager() != null) {
            CharlesContext.getInstance().getProxyManager().stop();
        }
        if (CharlesFrame.getInstance() != null) {
            CharlesFrame.getInstance().dispose();
        }
    }

    public static HttpURLConnection open(String url, int proxyPort) throws Exception {
        // The proxy is given to this connection only, leaving other connections in the JVM direct.
        return (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
    }

    /**
     * Runs the task on the event thread and rethrows its exception on the calling thread.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Polls on the event thread until the call gives a value, for at most 10 seconds. */
    public static <T> T waitFor(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        // Each poll runs on the event thread, 100 ms apart. A call that throws ends the wait,
        // because invokeAndWait rethrows the wrapped IllegalStateException as an
        // InvocationTargetException.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // null means "not yet". Callers that only need a yes or no return Boolean.TRUE or
            // null.
            if (result.get() != null) {
                return result.get();
            }
        }
        throw new AssertionError("timed out waiting for " + call);
    }

    /** The first showing component of the type below root that passes the test, or null. */
    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        // A root that is not showing hides its whole subtree, so it is pruned before its children
        // are visited.
        if (!root.isShowing()) {
            return null;
        }
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first showing component of the type below the container. */
    public static <T extends Component> T first(Container container, Class<T> type) {
        // Throws IndexOutOfBoundsException when no component matches.
        return all(container, type).get(0);
    }

    /** Every showing component of the type below the container, in depth-first order. */
    public static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            // Each component is filtered by isShowing on its own, and the children of hidden
            // containers are still walked.
            if (type.isInstance(component) && component.isShowing()) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /** Clicks the showing button with the text below root; null when there is none. */
    public static Boolean click(Component root, String text) {
        // Disabled buttons are skipped, so a disabled match reads as null and waitFor keeps
        // polling. Boolean is returned so this can be passed to waitFor.
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
        if (button == null) {
            return null;
        }
        button.doClick();
        return Boolean.TRUE;
    }

    /** Selects the tab with the title in the first showing tabbed pane that has one; null when none does. */
    public static Boolean selectTab(Component root, String title) {
        // The first tabbed pane holding the title wins.
        JTabbedPane tabs = find(root, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
        if (tabs == null) {
            return null;
        }
        tabs.setSelectedIndex(tabs.indexOfTab(title));
        return Boolean.TRUE;
    }

    public static Transaction findTransaction(ModelNode node, String path) {
        // Depth-first over the model: the first transaction whose path equals path exactly is
        // returned. path must not be null.
        if (node instanceof Transaction && path.equals(((Transaction) node).getPath())) {
            return (Transaction) node;
        }
        for (ModelNode child : node.getChildren()) {
            Transaction found = findTransaction(child, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
