/*
 * Checks the Block Cookies tool in both directions through a proxy started with an enabled
 * SelectedHostsToolConfiguration. The local server records the Cookie header it receives and
 * always answers with a Set-Cookie. One request therefore shows whether the proxy strips the
 * request cookie on the way out and the response cookie on the way back.
 */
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
 * With Block Cookies enabled, neither the Cookie nor the Set-Cookie header gets through.
 */
class BlockCookiesToolTest {

    @Test
    void cookiesAreRemoved(@TempDir File dir) throws Exception {
        // This starts as "unset" rather than null, so a null afterwards can only mean the handler
        // ran and found no Cookie header.
        AtomicReference<String> cookie = new AtomicReference<>("unset");
        HttpServer server = ToolTestSupport.server(exchange -> {
            cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Set-Cookie", "session=1");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        try {
            SelectedHostsToolConfiguration config = new SelectedHostsToolConfiguration();
            config.setToolEnabled(true);
            int proxyPort = ToolTestSupport.start(dir, "Block Cookies", config);

            HttpURLConnection connection = ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + server.getAddress().getPort() + "/page");
            connection.setRequestProperty("Cookie", "session=0");
            // getResponseCode sends the request, so the Cookie property has to be set before it.
            assertEquals(200, connection.getResponseCode());
            assertNull(cookie.get());
            // The server always adds Set-Cookie, so its absence here is the proxy's doing.
            assertNull(connection.getHeaderField("Set-Cookie"));
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
