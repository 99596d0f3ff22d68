package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With No Caching enabled, conditional request headers and response validators are removed and
 * no-cache is added.
 */
class NoCachingToolTest {

    @Test
    void cacheHeadersAreRemoved(@TempDir File dir) throws Exception {
        // This starts as "unset" so that a null afterwards proves the handler ran and saw no
        // If-None-Match.
        AtomicReference<String> ifNoneMatch = new AtomicReference<>("unset");
        AtomicReference<String> pragma = new AtomicReference<>();
        HttpServer server = ToolTestSupport.server(exchange -> {
            ifNoneMatch.set(exchange.getRequestHeaders().getFirst("If-None-Match"));
            pragma.set(exchange.getRequestHeaders().getFirst("Pragma"));
            exchange.getResponseHeaders().add("ETag", "\"abc\"");
            exchange.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        try {
            SelectedHostsToolConfiguration config = new SelectedHostsToolConfiguration();
            config.setToolEnabled(true);
            int proxyPort = ToolTestSupport.start(dir, "No Caching", config);

            HttpURLConnection connection = ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + server.getAddress().getPort() + "/page");
            connection.setRequestProperty("If-None-Match", "\"abc\"");
            // getResponseCode sends the request, so the header set just before it is included.
            assertEquals(200, connection.getResponseCode());
            assertNull(ifNoneMatch.get());
            assertEquals("no-cache", pragma.get());
            assertNull(connection.getHeaderField("ETag"));
            assertNull(connection.getHeaderField("Last-Modified"));
            // Expires 0 is not a valid date, which HTTP caches treat as already expired.
            assertEquals("0", connection.getHeaderField("Expires"));
            assertEquals("no-cache", connection.getHeaderField("Cache-Control"));
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
