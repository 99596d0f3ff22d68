/*
 * Runs a whole validation through the GUI. Four resources are fetched through the proxy into the
 * session, selected, and passed to the Validate action on the Swing event thread. The test polls
 * the validation window's session until four ValidatorTransaction nodes are complete, then checks
 * their counts, one message's text and position, and the window title. It also checks that the
 * message list and a message hit show in the transaction's view. collect walks the session tree to
 * gather the results.
 */
package com.xk72.charles.validator.gui;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGuiSupport;
import standin.ValidatorServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Records an HTML page, two style sheets and a feed, validates them together with the Validate
 * action against the validator stand-in (validator.w3.org and jigsaw.w3.org sent to 127.0.0.2 by
 * a hosts file, so each validator's requests share one address) and expects the stand-in's
 * messages on each transaction of the validation window.
 */
class ValidatorSessionFrameTest {
    static {
        StandInGuiSupport.useHostsFile("127.0.0.2 validator.w3.org jigsaw.w3.org");
    }

    @Test
    void validateShowsTheValidatorsMessagesPerTransaction(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        ValidatorServer validator;
        try {
            validator = ValidatorServer.start("127.0.0.2");
        } catch (BindException e) {
            // assumeTrue(false) aborts the test as skipped. The return after it is never reached,
            // but it lets the compiler treat validator as assigned in the code that follows.
            assumeTrue(false, "ports 80 and 443 can't be had: " + e.getMessage());
            return;
        }
        HttpServer pages = StandInGuiSupport.pages();
        try {
            int proxyPort = GuiTestSupport.start(dir, GuiTestSupport.configuration());
            Transaction page = StandInGuiSupport.fetch(proxyPort, pages, "/page.html");
            Transaction style = StandInGuiSupport.fetch(proxyPort, pages, "/style.css");
            Transaction otherStyle = StandInGuiSupport.fetch(proxyPort, pages, "/other.css");
            Transaction feed = StandInGuiSupport.fetch(proxyPort, pages, "/news.rss");

            CharlesFrame frame = CharlesFrame.getInstance();
            // Selecting the nodes and firing the action happen together on the event thread, so
            // the action sees the four nodes as the current selection.
            SwingUtilities.invokeAndWait(() -> {
                SessionFrame sessionFrame = (SessionFrame) frame.getSelectedFrame();
                sessionFrame.select(new ModelNode[] {page, style, otherStyle, feed});
                frame.getActionSwitchboard().validateAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Validate"));
            });

            AtomicReference<Object> selected = new AtomicReference<>();
            // Read on the event thread; once invokeAndWait has returned, the Validate action has
            // run, and the window it opened is expected to be the selected frame.
            SwingUtilities.invokeAndWait(() -> selected.set(frame.getSelectedFrame()));
            assertTrue(selected.get() instanceof ValidatorSessionFrame, "no validation window opened");
            ValidatorSessionFrame validation = (ValidatorSessionFrame) selected.get();
            List<ValidatorTransaction> results = new ArrayList<>();
            // Results complete asynchronously, so each pass rebuilds the list from scratch. The
            // loop stops once four results are all complete, or after 20 seconds, when the
            // assertions below report what was found.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                results.clear();
                collect(validation.getSession(), results);
                if (results.size() == 4 && results.stream().allMatch(ValidatorTransaction::isComplete)) {
                    break;
                }
            }
            assertEquals(4, results.size());
            // Four requests, one per validated resource, are expected at the validator server.
            assertEquals(4, validator.getRequestCount());
            for (ValidatorTransaction result : results) {
                assertTrue(result.isComplete() && !result.isFailed(), result + " failed: " + result.getException());
                assertTrue(!result.isValid());
            }
            ValidatorTransaction html = results.stream().filter(result -> result.getType().equals("markup")).findFirst().get();
            // With two style sheets there are two "css" results, and findFirst takes whichever one
            // collect reached first.
            ValidatorTransaction css = results.stream().filter(result -> result.getType().equals("css")).findFirst().get();
            assertEquals(4, html.getErrorCount());
            ValidatorMessage center = html.getErrors().get(2);
            assertEquals("The “center” element is obsolete. Use CSS instead.", center.getMessage());
            assertEquals(2, center.getLine().intValue());
            assertEquals(7, center.getCol().intValue());
            assertEquals(1, css.getErrorCount());
            assertEquals(2, css.getErrors().get(0).getLine().intValue());
            assertEquals("“-webkit-box-x” is an unknown vendor extension", css.getWarnings().get(0).getMessage());
            // updateName recomputes the title from the results, giving "(4 invalid)" since every
            // result was asserted invalid.
            SwingUtilities.invokeAndWait(validation::updateName);
            assertTrue(validation.getTitle().contains("(4 invalid)"), validation.getTitle());

            AtomicReference<Object> view = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> validation.select(html));
            // The transaction view may appear later, so it is read on the event thread every 50
            // milliseconds for up to five seconds until it is a ValidatorTransactionViewFrame.
            for (long end = System.currentTimeMillis() + 5000; !(view.get() instanceof ValidatorTransactionViewFrame) && System.currentTimeMillis() < end; Thread.sleep(50)) {
                SwingUtilities.invokeAndWait(() -> view.set(validation.getCurrentViewPanel()));
            }
            StringBuilder shown = new StringBuilder();
            AtomicReference<Object> tab = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                ValidatorMessageViewer messages = ((ValidatorTransactionViewFrame) view.get()).messageViewer;
                // The text in column 1 of each row is gathered, so the assertion can look for the
                // message among everything listed.
                for (int row = 0; row < messages.treeTable.getRowCount(); row++) {
                    shown.append(messages.treeTable.getValueAt(row, 1)).append('\n');
                }
                // findMessageHit turns the center message into a node that can be selected;
                // selecting it must switch the view's tabs to index 2, the response.
                validation.select(ValidatorMessageViewer.findMessageHit(html, center));
                tab.set(((JTabbedPane) ((ValidatorTransactionViewFrame) view.get()).getComponent()).getSelectedIndex());
            });
            assertTrue(shown.toString().contains("The “center” element is obsolete. Use CSS instead."), shown.toString());
            assertEquals(2, tab.get(), "a message hit shows the response");
        } finally {
            pages.stop(0);
            validator.stop();
            GuiTestSupport.stop();
        }
    }

    private static void collect(ModelNode node, List<ValidatorTransaction> results) {
        // Depth first, each parent before its children; node must not be null, since its children
        // are read unconditionally.
        if (node instanceof ValidatorTransaction) {
            results.add((ValidatorTransaction) node);
        }
        for (ModelNode child : node.getChildren()) {
            collect(child, results);
        }
    }
}
