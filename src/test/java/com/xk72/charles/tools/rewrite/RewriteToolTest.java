/*
 * Runs the rewrite tool inside the headless program, starting it the way ToolTestSupport.start
 * does but written out in place. A local server echoes the X-Added request header in a text/plain
 * body that begins with "hello". The rewrite settings are written to a config file, Main is
 * launched with that file, and two requests through the proxy compare what a matching host and a
 * non-matching host receive.
 */
package com.xk72.charles.tools.rewrite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renleto.util.ConfigurationFiles;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.Main;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With a rewrite set enabled in the saved settings, a request to one of its hosts gets a header
 * added and the response body text replaced; a request to another host passes untouched.
 */
class RewriteToolTest {

    @Test
    void headerIsAddedAndBodyReplaced(@TempDir File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // getFirst gives null when the header is missing, and string concatenation prints that
            // as "null"; the second assertion relies on this text.
            byte[] body = ("hello, header " + exchange.getRequestHeaders().getFirst("X-Added")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int proxyPort;
        // Binding to port 0 lets the system pick a free port; the socket is closed before the
        // proxy is told to listen there.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        try {
            RewriteSet set = new RewriteSet().name("Test").active(true);
            set.getHosts().addLocationPattern(new DefaultLocationMatch(new Location("127.0.0.1")));
            set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_HEADER_ADD).matchRequest(true).newHeader("X-Added").newValue("yes"));
            set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_BODY).matchResponse(true).matchValue("hello").newValue("goodbye"));
            RewriteConfiguration rewrite = new RewriteConfiguration();
            rewrite.setToolEnabled(true);
            rewrite.addSet(set);

            CharlesConfiguration configuration = new CharlesConfiguration();
            configuration.init();
            configuration.getProxyConfiguration().setPort(proxyPort);
            configuration.getStartupConfiguration().setCheckUpdates(false);
            configuration.getToolConfiguration().createConfig("Rewrite", rewrite);
            File configFile = new File(dir, "test.config");
            ConfigurationFiles.writeToFile(configFile, configuration);
            File data = new File(dir, "data");
            data.mkdirs();
            // Points the program's data directory into the temporary folder, so each run begins
            // with an empty data directory.
            System.setProperty("charles.data", data.getPath());
            Main.main(new String[] { "-headless", "-config", configFile.getPath() });

            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
            // Both rules apply here. The request gains X-Added: yes, so the server writes "hello,
            // header yes", and the response rule turns "hello" into "goodbye".
            assertEquals("goodbye, header yes", read(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page").openConnection(proxy)));
            // The host localhost is outside the set, so neither rule runs and the body arrives as
            // the server wrote it.
            assertEquals("hello, header null", read(new URL("http://localhost:" + server.getAddress().getPort() + "/page").openConnection(proxy)));
        } finally {
            // Guards against startup having thrown before the context or its proxy manager
            // existed, so the finally block does not replace the first exception with a
            // NullPointerException.
            if (CharlesContext.getInstance() != null && CharlesContext.getInstance().getProxyManager() != null) {
                CharlesContext.getInstance().getProxyManager().stop();
            }
            server.stop(0);
        }
    }

    private static String read(java.net.URLConnection connection) throws Exception {
        // The cast holds for the http URLs passed here. getInputStream throws for error statuses,
        // so a failed request fails the test.
        try (InputStream in = ((HttpURLConnection) connection).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
