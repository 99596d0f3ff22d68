/*
 * Runs the program with its GUI against a local HTTP server, sends one request through the
 * program's proxy, and checks the reply, the recording session's window and the recorded
 * transaction. It then opens and closes the Help > Local IP Address window twice, finding that
 * window by its two-column table with an IP Address column. GuiTestSupport starts and stops the
 * program, polls on the event thread and searches component trees.
 */
package com.xk72.charles.gui;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Starts the desktop program as "java -jar" does, sends a request through its proxy and expects
 * the main window to show the transaction in the selected session window. Needs a display.
 */
class GuiStartTest {

    @Test
    void windowOpensAndShowsRecordedTransaction(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Port 0 picks a free loopback port and backlog 0 takes the system default; the real port
        // is read later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello from the server".getBytes(StandardCharsets.UTF_8);
            // The body length is passed, so the reply goes out with a fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // start writes the settings, launches the program and returns the proxy port it chose.
            int proxyPort = GuiTestSupport.start(dir);

            CharlesFrame frame = CharlesFrame.getInstance();
            assertNotNull(frame, "the main window was not created");
            assertTrue(frame.isVisible());
            // The context the program sets up at start must implement AppSettingsHolder.
            assertTrue(CharlesContext.getInstance() instanceof AppSettingsHolder);

            HttpURLConnection connection = GuiTestSupport.open("http://127.0.0.1:" + server.getAddress().getPort() + "/page", proxyPort);
            try (InputStream in = connection.getInputStream()) {
                assertEquals("hello from the server", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            // The proxy records into this session, and its window must be the one selected in the
            // main window.
            Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
            assertNotNull(session, "no session is recording");
            SessionFrame sessionFrame = frame.findSessionFrame(session);
            assertNotNull(sessionFrame, "the recording session has no window");
            assertSame(sessionFrame, frame.getSelectedFrame());
            Transaction transaction = null;
            // Recording may lag the reply, so the session tree is searched every 50 ms for up to 5
            // seconds for a transaction with path /page.
            for (long end = System.currentTimeMillis() + 5000; transaction == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                transaction = GuiTestSupport.findTransaction(sessionFrame.getSession(), "/page");
            }
            assertNotNull(transaction, "the transaction was not recorded");

            // Help > Local IP Address opens its window again after its close box closed it.
            JMenuItem localIp = GuiTestSupport.onEdt(() -> {
                // The outer loop visits every menu, but the inner loop's condition fails at once
                // for any menu other than Help.
                for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
                    JMenu menu = frame.getJMenuBar().getMenu(m);
                    for (int i = 0; "Help".equals(menu.getText()) && i < menu.getItemCount(); i++) {
                        if (menu.getItem(i) != null && "Local IP Address".equals(menu.getItem(i).getText())) {
                            return menu.getItem(i);
                        }
                    }
                }
                // Null makes the assertion below fail with its message.
                return null;
            });
            assertNotNull(localIp, "Help has no Local IP Address item");
            // Two passes, because the second click must open the window again after its close box
            // closed it in the first.
            for (int pass = 0; pass < 2; pass++) {
                // invokeLater lets the click run on the event thread while the test thread goes on
                // to poll for the window.
                SwingUtilities.invokeLater(localIp::doClick);
                Window shown = GuiTestSupport.waitFor(GuiStartTest::addressWindow);
                // A WINDOW_CLOSING event acts like pressing the close box, so the window's own
                // close handling runs.
                SwingUtilities.invokeLater(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
                // waitFor polls until it gets a non-null value, so an absent window is mapped to
                // TRUE and a present one to null.
                GuiTestSupport.waitFor(() -> addressWindow() == null ? Boolean.TRUE : null);
            }
        } finally {
            server.stop(0);
            // Stops the proxy and disposes the main window even when an assertion failed.
            GuiTestSupport.stop();
        }
    }

    /**
     * Returns the first window holding a showing two-column table whose second column is named IP
     * Address, or null; find skips windows that are not showing.
     */
    private static Window addressWindow() {
        for (Window window : Window.getWindows()) {
            if (GuiTestSupport.find(window, JTable.class, table -> table.getColumnCount() == 2 && "IP Address".equals(table.getColumnName(1))) != null) {
                return window;
            }
        }
        return null;
    }
}
