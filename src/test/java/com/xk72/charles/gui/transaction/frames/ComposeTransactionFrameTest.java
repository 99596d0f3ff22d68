/*
 * Drives the GUI end to end. A JDK HttpServer on a loopback port records the method and body it
 * receives and answers 201. Compose New opens a POST to that server, the Text tab's editable
 * component is given a body, and Execute sends it. The session is then polled until the recorded
 * transaction carries the 201. The AtomicReference is shared between the server's handler thread
 * and the test thread, and Swing work goes through invokeAndWait or waitFor so it runs after the
 * frame exists.
 */
package com.xk72.charles.gui.transaction.frames;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import static com.xk72.charles.gui.GuiTestSupport.click;
import static com.xk72.charles.gui.GuiTestSupport.find;
import static com.xk72.charles.gui.GuiTestSupport.selectTab;
import static com.xk72.charles.gui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Compose New makes a POST in the session window; its body is typed in the Text editor and
 * Execute sends it to the server, and the answer is recorded.
 */
class ComposeTransactionFrameTest {

    @Test
    void composedPostIsExecutedAndRecorded(@TempDir File dir) throws Exception {
        // The test is skipped rather than failed without a display, since the session window must
        // be shown.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        AtomicReference<String> received = new AtomicReference<String>();
        // Port 0 lets the system pick a free port, which the URL below reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "composed answer".getBytes(StandardCharsets.UTF_8);
            // The distinct status 201 is what the wait below checks to know the recorded answer is
            // complete.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GuiTestSupport.start(dir);
            Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/compose");
            // Composing runs on the Swing thread, and the Compose tab appears later, hence the
            // waits that follow.
            SwingUtilities.invokeAndWait(() -> new ComposeNewAction(session).compose(url, "POST", "text/plain", "HTTP/1.1"));

            JTabbedPane compose = waitFor(() -> find(CharlesFrame.getInstance(), JTabbedPane.class, tabs -> tabs.indexOfTab("Compose") >= 0));
            waitFor(() -> selectTab(compose, "Text"));
            // The predicate keeps only an editable text component, so read-only views on the tab
            // are passed over.
            JTextComponent text = waitFor(() -> find(compose, JTextComponent.class, JTextComponent::isEditable));
            SwingUtilities.invokeAndWait(() -> text.setText("name=value"));
            waitFor(() -> click(compose, "Execute"));

            // Polls until a transaction for /compose exists and has status 201; returning null
            // keeps waitFor trying.
            Transaction recorded = waitFor(() -> {
                Transaction found = GuiTestSupport.findTransaction(session, "/compose");
                return found != null && found.getResponseStatus() == 201 ? found : null;
            });
            assertEquals("POST name=value", received.get());
            assertEquals("composed answer", new String(recorded.getResponseBody(), StandardCharsets.UTF_8));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port or the application
            // running.
            server.stop(0);
            GuiTestSupport.stop();
        }
    }
}
