/*
 * Runs the program's command-line entry point in headless mode from a saved configuration, then
 * drives it as a client would. A loopback HttpServer answers every path with a short greeting,
 * except /big, which gets one byte more than 1 MB. The test writes a configuration with a free
 * proxy port, update checks off and a recording limit of 1. It fetches a page through the proxy
 * and polls the recording session for the transaction. A second fetch of /big checks that the
 * oversized response reaches the client whole but is noted as over the limit.
 */
package com.xk72.charles;

import com.renleto.util.ConfigurationFiles;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program headless as the command line does, sends a request through its HTTP proxy
 * and expects the page back and the transaction in the recording session.
 */
class HeadlessStartTest {

    @Test
    void headlessStartProxiesAndRecords(@TempDir File dir) throws Exception {
        // Binding port 0 finds a free port; the socket is closed at once so the proxy can bind it
        // afterwards.
        int proxyPort;
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        // Binds loopback on an ephemeral port; the real port is read back from getAddress() when
        // building URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // 1024 * 1024 + 1 bytes is just over 1 MB, so with a limit of 1 only /big exceeds it.
            byte[] body = exchange.getRequestURI().getPath().equals("/big") ? new byte[1024 * 1024 + 1] : "hello from the server".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CharlesConfiguration configuration = new CharlesConfiguration();
            configuration.init();
            configuration.getProxyConfiguration().setPort(proxyPort);
            configuration.getStartupConfiguration().setCheckUpdates(false);
            // The limit of 1 is taken as 1 MB, as the note text checked below shows.
            configuration.getRecordingConfiguration().setLimit(1);
            File configFile = new File(dir, "test.config");
            // The settings reach the program only through this file, passed with -config below as
            // on a real command line.
            ConfigurationFiles.writeToFile(configFile, configuration);
            File data = new File(dir, "data");
            data.mkdirs();
            // Set before Main.execute so the value is already in place when the program starts.
            System.setProperty("charles.data", data.getPath());

            // The test connects right after execute returns, so the call must leave the proxy
            // listening on proxyPort.
            new Main().execute(new String[] { "-headless", "-config", configFile.getPath() });

            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page?q=1");
            // An explicit HTTP Proxy makes HttpURLConnection send the request with an absolute URL
            // to the proxy port instead of connecting to the server.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            try (InputStream in = connection.getInputStream()) {
                assertEquals("hello from the server", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
            assertNotNull(session, "no session is recording");
            Transaction transaction = null;
            // The client can finish reading before the transaction is complete in the session, so
            // this polls every 50 ms for up to 5 s until /page has status 200.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                transaction = find(session, "/page");
                if (transaction != null && transaction.getResponseStatus() == 200) {
                    break;
                }
            }
            assertNotNull(transaction, "the transaction was not recorded");
            assertEquals("127.0.0.1", transaction.getHost());
            assertEquals(server.getAddress().getPort(), transaction.getPort());
            assertEquals(200, transaction.getResponseStatus());

            // A response over the recording limit (1 MB) is noted as cut short.
            URL big = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/big");
            try (InputStream in = big.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort))).getInputStream()) {
                // All 1 MB + 1 bytes still reach the client; only what is recorded is limited.
                assertEquals(1024 * 1024 + 1, in.readAllBytes().length);
            }
            String notes = null;
            // Polls the same way until the /big transaction's notes mention the limit or 5 s pass.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                Transaction bigTransaction = find(session, "/big");
                notes = bigTransaction != null ? bigTransaction.getNotes() : null;
                if (notes != null && notes.contains("recording limit of 1 MB")) {
                    break;
                }
            }
            assertTrue(notes != null && notes.contains("recording limit of 1 MB"), "the oversized response was not noted: " + notes);
        } finally {
            server.stop(0);
            // The guards let cleanup run even when start failed before a context or proxy manager
            // existed, so the original failure is reported.
            if (CharlesContext.getInstance() != null && CharlesContext.getInstance().getProxyManager() != null) {
                CharlesContext.getInstance().getProxyManager().stop();
            }
        }
    }

    /**
     * Depth-first search of the model tree that returns the first Transaction whose path equals
     * the argument, or null. The query is not part of getPath, so "/page" finds the /page?q=1
     * request.
     */
    private static Transaction find(ModelNode node, String path) {
        if (node instanceof Transaction && path.equals(((Transaction) node).getPath())) {
            return (Transaction) node;
        }
        for (ModelNode child : node.getChildren()) {
            Transaction found = find(child, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
