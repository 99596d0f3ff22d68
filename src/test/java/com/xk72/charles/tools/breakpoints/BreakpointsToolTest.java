/*
 * Drives the breakpoints tool through its window in a running GUI. A local server echoes the
 * X-Test request header back as "got <value>". A client thread sends a request through the proxy
 * and blocks while the test edits the paused request in the window, releases it and then releases
 * the paused response; a second request is aborted. The helper paused reads the tool's window from
 * the test thread and returns null until the expected hit is shown, and it is handed to waitFor
 * each time.
 */
package com.xk72.charles.tools.breakpoints;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.net.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.text.JTextComponent;
import javax.swing.SwingUtilities;

import static com.xk72.charles.gui.GuiTestSupport.click;
import static com.xk72.charles.gui.GuiTestSupport.find;
import static com.xk72.charles.gui.GuiTestSupport.selectTab;
import static com.xk72.charles.gui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * With a breakpoint on a local server, a request through the proxy waits and the breakpoint window
 * opens: a header edited there reaches the server after Execute, the response stops too, and Abort
 * answers the client with an error.
 */
class BreakpointsToolTest {

    @Test
    void executeSendsEditedHeaderAndAbortAnswersWithError(@TempDir File dir) throws Exception {
        // Without a display the test is skipped, not failed, since the breakpoint window has to
        // open.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("got " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Requests run on pool threads because each one blocks until the window releases it, and
        // the test thread must stay free to press buttons.
        ExecutorService clients = Executors.newCachedThreadPool();
        try {
            int proxyPort = GuiTestSupport.start(dir);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            BreakpointsTool tool = CharlesContext.getInstance().getTool(BreakpointsTool.class);
            // The pattern covers every path on the server's address; it is set, and the tool
            // switched on, on the Swing event thread before any request is sent.
            SwingUtilities.invokeAndWait(() -> {
                tool.selectLocation(new Location(base + "/*"));
                tool.activate(true);
            });

            Future<String> executed = clients.submit(() -> {
                HttpURLConnection connection = GuiTestSupport.open(base + "/page", proxyPort);
                connection.setRequestProperty("X-Test", "original");
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            });
            // Kind 1 is the request hit; only once it shows are its tabs and the header text area
            // there to find.
            BreakpointsFrame frame = waitFor(() -> paused(tool, 1));
            waitFor(() -> selectTab(frame, "Edit Request"));
            waitFor(() -> selectTab(frame, "Headers"));
            JTextComponent headers = waitFor(() -> find(frame, JTextComponent.class, area -> area.getText().contains("X-Test: original")));
            // Checked after the header text has appeared, so the request is known to be paused and
            // not merely slow.
            assertFalse(executed.isDone(), "the request went on before Execute");
            SwingUtilities.invokeAndWait(() -> headers.setText(headers.getText().replace("X-Test: original", "X-Test: edited")));
            waitFor(() -> click(frame, "Execute"));
            // Execute on the request lets it reach the server. The server's response is then held
            // as a second hit, of kind 2, which must also be executed before the client can read
            // "got edited".
            BreakpointsFrame responseFrame = waitFor(() -> paused(tool, 2));
            waitFor(() -> click(responseFrame, "Execute"));
            assertEquals("got edited", executed.get(10, TimeUnit.SECONDS));

            // The breakpoint is still active, so /other also pauses, and Abort must answer the
            // waiting client with status 503 instead of forwarding.
            Future<Integer> aborted = clients.submit(() -> GuiTestSupport.open(base + "/other", proxyPort).getResponseCode());
            BreakpointsFrame abortFrame = waitFor(() -> paused(tool, 1));
            waitFor(() -> click(abortFrame, "Abort"));
            assertEquals(503, (int) aborted.get(10, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts any client still blocked if an assertion failed before its
            // breakpoint was released.
            clients.shutdownNow();
            server.stop(0);
            GuiTestSupport.stop();
        }
    }

    /** The open breakpoints window when it shows a waiting hit of the kind (1 request, 2 response). */
    private static BreakpointsFrame paused(BreakpointsTool tool, int kind) {
        // The window counts only when its current panel holds an unfinished hit of the requested
        // kind, so a completed request hit is not mistaken for the response hit that follows it.
        BreakpointsFrame frame = tool.frame;
        if (frame == null || frame.isClosed() || frame.getCurrentViewPanel() == null) {
            return null;
        }
        Object current = frame.getCurrentViewPanel().getCurrent();
        if (current instanceof BreakpointHit && !((BreakpointHit) current).isCompleted() && ((BreakpointHit) current).getKind() == kind) {
            return frame;
        }
        return null;
    }
}
