/*
 * Holds one request open at a local HTTP server whose handler waits on a latch, and sends that
 * request through the program's proxy on a raw socket. The Active Connections window must then
 * list the request as its only row. A right-click on the row brings up a popup whose Terminate
 * item is clicked. Afterwards the client socket must reach end of stream or be reset, and the
 * table must empty. The finally block releases the latch so the handler thread ends.
 */
package com.xk72.charles.gui.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Window > Active Connections lists a request the server holds open, and its Terminate item
 * closes that connection.
 */
class ActiveConnectionsFrameTest {

	@Test
	void listsHeldConnectionAndTerminatesIt(@TempDir File dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets the handler block on the latch without holding up the server's
		// dispatch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				// Waits up to 30 seconds; after that, whether released or timed out, the handler
				// answers 200 with no body, which the -1 length gives.
				release.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			int proxyPort = GuiTestSupport.start(dir);
			SwingUtilities.invokeAndWait(() -> menuItem(CharlesFrame.getInstance().getJMenuBar(), "Active Connections").doClick());
			ActiveConnectionsFrame frame = GuiTestSupport.waitFor(() -> GuiTestSupport.find(CharlesFrame.getInstance(), ActiveConnectionsFrame.class, f -> true));

			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/held";
			// A raw socket lets the test write the request without waiting for a reply and read
			// from the same connection later.
			Socket client = new Socket("127.0.0.1", proxyPort);
			// A connection left open turns the read below into a failure after 10 seconds instead
			// of a hang.
			client.setSoTimeout(10000);
			// The absolute URL in the request line is the form a proxy takes.
			client.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			JTable table = frame.getTable();
			// Polls until exactly one row shows, returning its first cell.
			GuiTestSupport.waitFor(() -> table.getRowCount() == 1 ? table.getValueAt(0, 0) : null);
			assertEquals("GET " + url, table.getValueAt(0, 0));

			// A right-button press at x 20, half a row down, lands on row 0; the true argument
			// marks it as a popup trigger for handlers that check that on press.
			SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, 20, table.getRowHeight() / 2, 1, true, MouseEvent.BUTTON3)));
			// The popup may live in its own window, so every window is searched.
			JMenuItem terminate = GuiTestSupport.waitFor(() -> {
				for (Window window : Window.getWindows()) {
					JMenuItem item = GuiTestSupport.find(window, JMenuItem.class, i -> "Terminate".equals(i.getText()));
					if (item != null) {
						return item;
					}
				}
				return null;
			});
			SwingUtilities.invokeAndWait(() -> {
				// Clears the open menu path first, closing the popup, then clicks the item.
				MenuSelectionManager.defaultManager().clearSelectedPath();
				terminate.doClick();
			});

			try (Socket closed = client) {
				// The read returns -1 when the proxy closes the connection; a reset throws
				// SocketException instead, which the catch also accepts as closed.
				assertEquals(-1, closed.getInputStream().read(), "the held request got an answer");
			} catch (SocketException reset) {
				// closed by a reset
			}
			// The terminated connection must also leave the table.
			GuiTestSupport.waitFor(() -> table.getRowCount() == 0 ? Boolean.TRUE : null);
		} finally {
			// Releases the handler even on failure, so the server can stop.
			release.countDown();
			server.stop(0);
			GuiTestSupport.stop();
		}
	}

	/**
	 * Searches the items of each top-level menu in bar order and fails the test when none has the
	 * text.
	 */
	private static JMenuItem menuItem(JMenuBar menuBar, String text) {
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			for (int j = 0; j < menuBar.getMenu(i).getItemCount(); j++) {
				JMenuItem item = menuBar.getMenu(i).getItem(j);
				if (item != null && text.equals(item.getText())) {
					return item;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}
}
