/*
 * Runs the Advanced Repeat action end to end against a local HttpServer that counts the requests
 * it gets and tracks how many are open at once. One request goes through the proxy that
 * GuiTestSupport starts, so that it is recorded. The action is then run on the Swing thread, its
 * dialog is found by its checkbox, the two fields are filled in and OK is clicked. The counters
 * are shared between the server's handler threads and the test thread, so they are atomics, and
 * the test waits on them before it checks the total and the peak.
 */
package com.xk72.charles.gui.transaction.actions;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.xk72.charles.gui.GuiTestSupport.click;
import static com.xk72.charles.gui.GuiTestSupport.find;
import static com.xk72.charles.gui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Advanced Repeat on a recorded request, 5 iterations with 2 at once into a new session, as typed
 * in its dialog: the server sees 5 more requests, never more than 2 at a time.
 */
class AdvancedRepeatActionTest {

    @Test
    void repeatsFiveTimesTwoAtOnce(@TempDir File dir) throws Exception {
        // Skips rather than fails when there is no display, since the test opens real Swing
        // windows.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        AtomicInteger count = new AtomicInteger();
        AtomicInteger inFlight = new AtomicInteger();
        // Highest value inFlight has reached; this is the figure compared with the concurrency
        // typed into the dialog.
        AtomicInteger mostAtOnce = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which is read back later through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            count.incrementAndGet();
            // Each request raises inFlight and folds the new value into the peak with max before
            // it pauses, so requests that overlap are counted together.
            mostAtOnce.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            try {
                // Holding each request for 300 ms makes concurrent repeats overlap, so the peak
                // shows how many the action runs at once.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            inFlight.decrementAndGet();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Four handler threads allow more than two requests at once, so a peak of two comes from
        // the action and not from the server.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        try {
            int proxyPort = GuiTestSupport.start(dir);
            assertEquals(200, GuiTestSupport.open("http://127.0.0.1:" + server.getAddress().getPort() + "/page", proxyPort).getResponseCode());
            Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
            Transaction recorded = waitFor(() -> GuiTestSupport.findTransaction(session, "/page"));

            // invokeLater, not invokeAndWait, lets the test thread go on to find and fill the
            // dialog while the action runs on the Swing thread.
            SwingUtilities.invokeLater(() -> new AdvancedRepeatAction(recorded).actionPerformed(null));
            JDialog dialog = waitFor(() -> {
                for (Window window : Window.getWindows()) {
                    // The dialog is recognised by its "Show results in new" checkbox rather than
                    // by its title.
                    if (window instanceof JDialog && find(window, JCheckBox.class, box -> box.getText().startsWith("Show results in new")) != null) {
                        return (JDialog) window;
                    }
                }
                return null;
            });
            SwingUtilities.invokeAndWait(() -> {
                List<JTextField> fields = new ArrayList<JTextField>();
                // The predicate adds each field it is shown and answers false, so the search never
                // stops early and fields collects every text field in the order find visits them;
                // the first is taken as the iteration count and the second as the concurrency.
                find(dialog, JTextField.class, field -> !fields.add(field));
                fields.get(0).setText("5");
                fields.get(1).setText("2");
                find(dialog, JCheckBox.class, box -> box.getText().startsWith("Show results in new")).setSelected(true);
            });
            // Retried through waitFor until the OK button can be clicked.
            waitFor(() -> click(dialog, "OK"));

            // Six requests are expected: the one first recorded plus five repeats; inFlight at
            // zero means every one has finished.
            waitFor(() -> count.get() == 6 && inFlight.get() == 0 ? Boolean.TRUE : null);
            // The extra pause gives any request beyond the sixth time to arrive before the counts
            // are checked.
            Thread.sleep(500);
            assertEquals(6, count.get());
            assertEquals(2, mostAtOnce.get());
            // Only the original transaction is found in the recording session, so the repeats were
            // not added to it.
            assertEquals(1, count(session), "the repeats went into the recording session");
        } finally {
            server.stop(0);
            GuiTestSupport.stop();
        }
    }

    /**
     * Counts the Transaction nodes anywhere in the tree under node, node itself included.
     */
    private static int count(ModelNode node) {
        int total = node instanceof Transaction ? 1 : 0;
        for (ModelNode child : node.getChildren()) {
            total += count(child);
        }
        return total;
    }
}
