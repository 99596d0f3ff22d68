package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Block List enabled, a request to a listed host gets a 403 and other hosts are reached.
 */
class BlacklistToolTest {

    @Test
    void listedHostIsRefused(@TempDir File dir) throws Exception {
        HttpServer server = ToolTestSupport.server(exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        try {
            BlacklistTool.BlacklistConfiguration config = new BlacklistTool.BlacklistConfiguration();
            config.setToolEnabled(true);
            config.setAction(1);
            config.getLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "127.0.0.1")));
            int proxyPort = ToolTestSupport.start(dir, "Block List", config);
            int port = server.getAddress().getPort();

            // The listed name in the URL draws the refusal before any answer from the server.
            assertEquals(403, ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + port + "/page").getResponseCode());
            // The same port under a name that is not on the list gets through with the server's
            // 200, so the match is made on the name in the URL.
            assertEquals(200, ToolTestSupport.open(proxyPort, "http://localhost:" + port + "/page").getResponseCode());
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
