package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With DNS Spoofing enabled, a request for a listed name that DNS does not know reaches the
 * address given for it.
 */
class DNSSpoofingToolTest {

    @Test
    void spoofedNameReachesGivenAddress(@TempDir File dir) throws Exception {
        HttpServer server = ToolTestSupport.server(exchange -> {
            // Echoing Host shows the request arrived carrying the original name and port, not the
            // spoofed address.
            byte[] body = ("host " + exchange.getRequestHeaders().getFirst("Host")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            DNSSpoofingTool.DNSSpoofingConfiguration config = new DNSSpoofingTool.DNSSpoofingConfiguration();
            config.setToolEnabled(true);
            DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof spoof = new DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof();
            // Only the wildcard is listed; the exact name requested below is never added.
            spoof.setName("*.spoofed.invalid");
            spoof.setAddress("127.0.0.1");
            config.getSpoofs().add(spoof);
            int proxyPort = ToolTestSupport.start(dir, "DNS Spoofing", config);
            int port = server.getAddress().getPort();

            HttpURLConnection connection = ToolTestSupport.open(proxyPort, "http://www.spoofed.invalid:" + port + "/page");
            try (InputStream in = connection.getInputStream()) {
                // The expected text is traced as "host " plus the requested name and the server's
                // port.
                assertEquals("host www.spoofed.invalid:" + port, new String(in.readAllBytes()));
            }
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
