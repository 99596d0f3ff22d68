/*
 * Tests the Chart tab end to end. Two pages are fetched through the proxy, the node holding them
 * is selected in the session frame, and the test waits for the Chart tab's three-row ChartJTable.
 * From that table's right-click menu, the chart is first exported through a file chooser and read
 * back with ImageIO, then copied to the clipboard. The image sizes are checked against the table's
 * header and rows, and the copied image is checked against the exported file.
 */
package com.xk72.charles.gui.transaction.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Chart tab of a recorded host: its Timeline table's menu exports the chart to an image file
 * and copies it to the clipboard.
 */
class ChartExportTest {

	@Test
	void timelineChartExportsToFileAndCopiesToClipboard(@TempDir File dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "chart me".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			int proxyPort = GuiTestSupport.start(dir);
			for (String path : new String[] { "/one.html", "/two.js" }) {
				assertEquals(200, GuiTestSupport.open("http://127.0.0.1:" + server.getAddress().getPort() + path, proxyPort).getResponseCode());
			}
			Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
			SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(session);
			// The parent of the recorded /two.js transaction is the node whose charts are shown.
			ModelNode host = GuiTestSupport.waitFor(() -> GuiTestSupport.findTransaction(session, "/two.js")).getParent();
			SwingUtilities.invokeAndWait(() -> sessionFrame.select(host));
			// Waits until the selected node's view is a tabbed frame, then keeps trying to select
			// its Chart tab.
			GuiTestSupport.waitFor(() -> sessionFrame.getCurrentViewPanel() instanceof AbstractTabbedModelViewFrame
				? GuiTestSupport.selectTab(sessionFrame.getCurrentViewPanel().getComponent(), "Chart") : null);
			// Three rows are awaited so that the table has been filled with the recorded requests
			// before the menu is used.
			ChartJTable timeline = GuiTestSupport.waitFor(() -> GuiTestSupport.find(sessionFrame, ChartJTable.class, t -> t.getRowCount() == 3));

			popup(timeline, "Export Chart...", true);
			JFileChooser chooser = GuiTestSupport.waitFor(() -> find(JFileChooser.class, c -> true));
			SwingUtilities.invokeAndWait(() -> {
				// The name is given without an extension; the export adds .jpg, which is the file
				// awaited next.
				chooser.setSelectedFile(new File(dir, "timeline"));
				chooser.approveSelection();
			});
			File exported = new File(dir, "timeline.jpg");
			// Waits until the file has content, since the export is not awaited after the dialog
			// is approved.
			GuiTestSupport.waitFor(() -> exported.length() > 0 ? exported : null);
			BufferedImage image = ImageIO.read(exported);
			// The image is as wide as the table header and taller than the header plus three rows.
			assertEquals(timeline.getTableHeader().getWidth(), image.getWidth());
			assertTrue(image.getHeight() > timeline.getTableHeader().getHeight() + 3 * timeline.getRowHeight());

			popup(timeline, "Copy Chart", false);
			// The clipboard image must have the same width and height as the exported file.
			BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
			assertEquals(image.getWidth(), copied.getWidth());
			assertEquals(image.getHeight(), copied.getHeight());
		} finally {
			server.stop(0);
			GuiTestSupport.stop();
		}
	}

	/**
	 * Right-clicks the table and chooses the item; a dialog-opening item is chosen without waiting.
	 */
	private static void popup(ChartJTable table, String item, boolean opensDialog) throws Exception {
		// Sends a right-button press with the popup-trigger flag set at point (20, 10), which
		// opens the table's context menu.
		SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			InputEvent.BUTTON3_DOWN_MASK, 20, 10, 1, true, MouseEvent.BUTTON3)));
		// Menu items are searched in every window, since a popup menu may sit in a window of its
		// own.
		JMenuItem menuItem = GuiTestSupport.waitFor(() -> find(JMenuItem.class, i -> item.equals(i.getText())));
		Runnable choose = () -> {
			// Clears the menu selection so the popup closes before the item's action runs.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			menuItem.doClick();
		};
		if (opensDialog) {
			// invokeLater, because a dialog-opening item would otherwise hold the test thread
			// while the file chooser is open.
			SwingUtilities.invokeLater(choose);
		} else {
			// invokeAndWait, so the item's work, such as filling the clipboard, is done before the
			// caller goes on.
			SwingUtilities.invokeAndWait(choose);
		}
	}

	/**
	 * Returns the first component of the given type matching test in any open window, or null when
	 * none matches.
	 */
	private static <T extends Component> T find(Class<T> type, java.util.function.Predicate<T> test) {
		for (Window window : Window.getWindows()) {
			T found = GuiTestSupport.find(window, type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
