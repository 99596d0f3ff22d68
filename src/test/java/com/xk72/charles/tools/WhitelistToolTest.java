package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Allow List enabled and the drop action, a host outside the list has its connection dropped
 * and a listed host is reached.
 */
class WhitelistToolTest {

    @Test
    void unlistedHostIsDropped(@TempDir File dir) throws Exception {
        HttpServer server = ToolTestSupport.server(exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        try {
            WhitelistTool.WhitelistConfiguration config = new WhitelistTool.WhitelistConfiguration();
            config.setToolEnabled(true);
            config.setAction(0);
            config.getLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "localhost")));
            int proxyPort = ToolTestSupport.start(dir, "Allow List", config);
            int port = server.getAddress().getPort();

            assertEquals(200, ToolTestSupport.open(proxyPort, "http://localhost:" + port + "/page").getResponseCode());
            // The dropped connection shows up in HttpURLConnection as an IOException, not as an
            // error status.
            assertThrows(IOException.class, () -> ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + port + "/page").getResponseCode());
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
