/*
 * Tests Compare end to end. Pairs of POSTs go through the proxy to the same path; once both are
 * recorded with a response, DiffAction is run on them. The Request tab of the diff frame is shown
 * with the chosen body viewer tab, and the marked diff lines are read from the left-hand lists of
 * the on-screen diff panels. Reading is polled because the diff is filled after the action
 * returns.
 */
package com.xk72.charles.gui.transaction.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.actions.DiffAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compare, as chosen from the session's menu for two recorded requests that differ in one header
 * and one body line, marks exactly those two lines in the Request tab; two XML requests differ in
 * one line of the XML Text diff.
 */
class CompareTest {

	@Test
	void compareMarksTheDifferingHeaderAndBodyLine(@TempDir File dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request body is read before the response is sent, so the client's upload
			// completes.
			exchange.getRequestBody().readAllBytes();
			byte[] body = "same answer\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			int proxyPort = GuiTestSupport.start(dir);
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			post(proxyPort, url + "/cmp", "one", "text/plain", "alpha\nbeta 1\ngamma\n");
			post(proxyPort, url + "/cmp", "two", "text/plain", "alpha\nbeta 2\ngamma\n");
			// Sorted in String order: capital letters come before lowercase, so the X-Test lines
			// come before the beta lines.
			assertEquals(List.of("X-Test: one", "X-Test: two", "beta 1", "beta 2"), compare("/cmp", "Text", 4));

			post(proxyPort, url + "/x.xml", "same", "text/xml", "<r><a>1</a><b/></r>");
			post(proxyPort, url + "/x.xml", "same", "text/xml", "<r><a>2</a><b/></r>");
			assertEquals(List.of("<a>1</a>", "<a>2</a>"), compare("/x.xml", "XML Text", 2));
		} finally {
			server.stop(0);
			GuiTestSupport.stop();
		}
	}

	/**
	 * Compares the two recorded requests to the path, as the session's Compare menu item does,
	 * and returns the marked lines shown in the Request tab with the body viewer tab selected.
	 */
	private static List<String> compare(String path, String bodyTab, int expected) throws Exception {
		Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
		// Waits until exactly two transactions to the path exist and both have a response status,
		// so neither is still in progress.
		ModelNode[] compared = GuiTestSupport.waitFor(() -> {
			List<ModelNode> found = new ArrayList<ModelNode>();
			collect(session, path, found);
			return found.size() == 2 ? found.toArray(new ModelNode[0]) : null;
		});
		SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(session);
		// DiffAction runs on the Swing thread and waits, so the session frame's current view is
		// the diff frame afterwards.
		SwingUtilities.invokeAndWait(() -> new DiffAction(compared).actionPerformed(null));
		TransactionDiffViewFrame diffFrame = (TransactionDiffViewFrame) sessionFrame.getCurrentViewPanel();
		Component request = diffFrame.controller.getCurrentLeftPanel().getComponent();
		// Showing the request panel's tab lets its lists be laid out, which collectMarked needs
		// before it will read them.
		SwingUtilities.invokeAndWait(() -> diffFrame.tabbedPane.setSelectedComponent(request));
		GuiTestSupport.waitFor(() -> GuiTestSupport.selectTab(request, bodyTab));

		List<String> marked = new ArrayList<String>();
		// Reads again every 100 ms for up to 5 s until at least the expected number of lines is
		// marked; if time runs out, the lines found so far are returned and the caller's equals
		// check fails.
		for (long end = System.currentTimeMillis() + 5000; marked.size() < expected && System.currentTimeMillis() < end; Thread.sleep(100)) {
			marked.clear();
			// The component tree is walked on the Swing thread.
			SwingUtilities.invokeAndWait(() -> collectMarked(request, marked));
		}
		// Sorting makes the result independent of the order in which the panels and rows are
		// found.
		marked.sort(null);
		return marked;
	}

	/**
	 * Sends a POST through the proxy with the given X-Test header, Content-Type and UTF-8 body,
	 * and asserts a 200 response.
	 */
	private static void post(int proxyPort, String url, String header, String contentType, String body) throws Exception {
		HttpURLConnection connection = GuiTestSupport.open(url, proxyPort);
		connection.setRequestProperty("X-Test", header);
		connection.setRequestProperty("Content-Type", contentType);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	private static void collect(ModelNode node, String path, List<ModelNode> found) {
		// Takes only transactions that have a response status above zero.
		if (node instanceof Transaction && path.equals(((Transaction) node).getPath()) && ((Transaction) node).getResponseStatus() > 0) {
			found.add(node);
		}
		for (ModelNode child : node.getChildren()) {
			collect(child, path, found);
		}
	}

	/**
	 * Each diff panel shows the same rows in its left and right list; the left one is read when
	 * it is laid out on screen.
	 */
	private static void collectMarked(Component component, List<String> marked) {
		// The list must be showing and have a height, so hidden or not yet laid out lists are
		// skipped.
		if (component instanceof JList && component.isShowing() && component.getHeight() > 0) {
			ListModel<?> model = ((JList<?>) component).getModel();
			JSplitPane split = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, component);
			// Only the list under the split pane's left side is read, so each row is counted once.
			if (split != null && SwingUtilities.isDescendingFrom(component, split.getLeftComponent())) {
				for (int i = 0; i < model.getSize(); i++) {
					// Rows of type 0 are unmarked; every other row adds both its left and right
					// values, trimmed.
					if (model.getElementAt(i) instanceof DiffLine && ((DiffLine) model.getElementAt(i)).getType() != 0) {
						marked.add(String.valueOf(((DiffLine) model.getElementAt(i)).getLeftValue()).trim());
						marked.add(String.valueOf(((DiffLine) model.getElementAt(i)).getRightValue()).trim());
					}
				}
			}
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collectMarked(child, marked);
			}
		}
	}
}
