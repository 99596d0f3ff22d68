/*
 * Checks the command that Copy cURL Request builds, in two ways. One test records a POST with a
 * quoted header value and a multi-line body through the proxy, copies the command to the system
 * clipboard and runs it with a shell's curl, then expects the server to have seen the same request
 * twice. The other tests build a Transaction in memory through the curl helper and compare the
 * exact command text, which shows which headers are dropped or turned into options.
 */
package com.xk72.charles.gui.transaction.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.app.proxy.Fields;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.model.Transaction;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copy cURL Request puts a command on the clipboard that sends the recorded request again; and the
 * rules for the curl options.
 */
class CopyToClipboardActionTest {

	@Test
	void curlCommandOnClipboardRepeatsTheRequest(@TempDir File dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		List<String> received = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Handler threads add to the list while the test thread reads it, so both sides lock
			// on the list itself.
			synchronized (received) {
				// Method, URI, X-Test header and body are joined into one string, so the original
				// request and the replay can be compared with one equals.
				received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Test")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			int proxyPort = GuiTestSupport.start(dir);
			HttpURLConnection connection = GuiTestSupport.open("http://127.0.0.1:" + server.getAddress().getPort() + "/form?id=7", proxyPort);
			// The apostrophe here and the single quotes and newlines in the body test that the
			// command quotes them so the shell passes them through unchanged.
			connection.setRequestProperty("X-Test", "it's me");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write("first 'line'\nsecond line\n".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, connection.getResponseCode());
			Transaction recorded = GuiTestSupport.waitFor(() ->
				GuiTestSupport.findTransaction(CharlesContext.getInstance().getProxyManager().getRecordingSession(), "/form"));

			// The event's source is the main frame; the call runs on the Swing thread and waits,
			// so the clipboard is filled before it is read.
			SwingUtilities.invokeAndWait(() -> new CopyToClipboardAction.CurlCommand(recorded).actionPerformed(new ActionEvent(CharlesFrame.getInstance(), 0, null)));
			String command = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			assertTrue(command.startsWith("curl "), command);

			// Skips the rest when the shell cannot find a curl binary.
			assumeFalse(new ProcessBuilder("sh", "-c", "command -v curl").start().waitFor() != 0, "no curl to run the command");
			// --noproxy '*' makes curl ignore proxy settings from the environment and go straight
			// to the server; -s and -o /dev/null silence progress and discard the response.
			Process curl = new ProcessBuilder("sh", "-c", command + " --noproxy '*' -s -o /dev/null").redirectErrorStream(true).start();
			assertTrue(curl.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, curl.exitValue());
			synchronized (received) {
				// Two entries: the request first sent through the proxy and the one replayed by
				// curl.
				assertEquals(2, received.size());
				assertEquals("POST /form?id=7 it's me first 'line'\nsecond line\n", received.get(0));
				assertEquals(received.get(0), received.get(1));
			}
		} finally {
			server.stop(0);
			GuiTestSupport.stop();
		}
	}

	/**
	 * Builds a Transaction without any network use and returns the command text from getBody's
	 * StringSelection. headers alternate name and value, so an odd count would index past the end.
	 * The body is encoded as ISO-8859-1.
	 */
	private static String curl(String method, String url, String body, String... headers) throws Exception {
		Transaction transaction = new Transaction();
		transaction.setURL(new URL(url));
		transaction.setMethod(method);
		Fields fields = new Fields();
		for (int i = 0; i < headers.length; i += 2) {
			fields.addField(headers[i], headers[i + 1]);
		}
		transaction.setRequestHeader(fields);
		if (body != null) {
			transaction.setRequestBody(body.getBytes(StandardCharsets.ISO_8859_1));
		}
		return (String) ((StringSelection) new CopyToClipboardAction.CurlCommand(transaction).getBody()).getTransferData(DataFlavor.stringFlavor);
	}

	@Test
	void formBodyUsesDataWithoutItsContentTypeAndPostIsImplied() throws Exception {
		// The form Content-Type and the Content-Length are left out, and --data alone implies
		// POST, so no -X appears.
		String command = curl("POST", "http://example.com/login", "a=1&b=2", "Content-Type", "application/x-www-form-urlencoded", "Content-Length", "7");
		assertEquals("curl --data 'a=1&b=2' 'http://example.com/login'", command);
	}

	@Test
	void otherMethodsAreNamedAndGzipBecomesCompressed() throws Exception {
		// A method other than POST is named with -X. The gzip Accept-Encoding becomes
		// --compressed, and neither it nor the Connection header shows up in the expected command.
		String command = curl("DELETE", "http://example.com/item/3", null, "Accept-Encoding", "gzip, br", "Connection", "close");
		assertEquals("curl -X DELETE --compressed 'http://example.com/item/3'", command);
		assertFalse(command.contains("Accept-Encoding"));
	}
}
