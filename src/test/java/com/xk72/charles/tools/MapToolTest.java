/*
 * Checks the Map Remote tool with two local servers: an origin, and a destination that records the
 * Host header and request URI it receives. A mapping sends origin paths under /api/ to the
 * destination under /v2/. One request through the proxy must reach the destination with a
 * rewritten path, and another outside the pattern must still reach the origin.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.xk72.net.Location;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Map Remote enabled in the saved settings, a matching request is answered by the mapping's
 * destination server, and other requests still reach the server asked for.
 */
class MapToolTest {

    @Test
    void matchingRequestGoesToTheDestination(@TempDir File dir) throws Exception {
        HttpServer origin = ToolTestSupport.server(exchange -> {
            byte[] body = "origin".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The atomic references carry values from the server's handler thread back to the test
        // thread.
        AtomicReference<String> host = new AtomicReference<>();
        AtomicReference<String> uri = new AtomicReference<>();
        HttpServer destination = ToolTestSupport.server(exchange -> {
            host.set(exchange.getRequestHeaders().getFirst("Host"));
            uri.set(exchange.getRequestURI().toString());
            byte[] body = "destination".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            int originPort = origin.getAddress().getPort();
            int destinationPort = destination.getAddress().getPort();
            MapTool.MapConfiguration config = new MapTool.MapConfiguration();
            config.setToolEnabled(true);
            config.getMappings().add(new MapTool.MapConfiguration.MapMapping(new Location("127.0.0.1:" + originPort + "/api/*"),
                    Location.parseURL("http://127.0.0.1:" + destinationPort + "/v2/")));
            int proxyPort = ToolTestSupport.start(dir, "Map Remote", config);

            assertEquals("destination", read(ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + originPort + "/api/items?x=1")));
            assertEquals("/v2/items?x=1", uri.get());
            // Host is rewritten to the destination's host and port, not left as the origin's.
            assertEquals("127.0.0.1:" + destinationPort, host.get());

            assertEquals("origin", read(ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + originPort + "/other")));
        } finally {
            ToolTestSupport.stop();
            origin.stop(0);
            destination.stop(0);
        }
    }

    /**
     * Reads the whole body as UTF-8 and closes the stream; an error status throws here and fails
     * the test.
     */
    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
