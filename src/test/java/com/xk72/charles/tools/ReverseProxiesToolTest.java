/*
 * Checks a rule from the Reverse Proxies configuration. A free local port is chosen, the rule
 * forwards it to the local server, and the tool is started active. A plain request to the listen
 * port, with no proxy set, must return the server's body and leave a recorded transaction. After
 * the tool instance from CharlesContext is switched off, connecting to that port must fail.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A reverse proxy rule in the settings listens on its local port, forwards to the local server and
 * the transaction is recorded; switched off, the port no longer listens.
 */
class ReverseProxiesToolTest {

    @Test
    void ruleForwardsAndRecords(@TempDir File dir) throws Exception {
        HttpServer server = ToolTestSupport.server(exchange -> {
            byte[] body = "behind the reverse proxy".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // The port is free when chosen and the rule listens on it, so nothing else must take
            // it before start.
            int listenPort = ToolTestSupport.freePort();
            ReverseProxiesTool.ReverseProxiesConfiguration config = new ReverseProxiesTool.ReverseProxiesConfiguration();
            config.setActive(true);
            ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy rule = new ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy();
            rule.setSourcePort(listenPort);
            rule.setDestHost("127.0.0.1");
            rule.setDestPort(server.getAddress().getPort());
            config.getReverseProxies().add(rule);
            // The returned proxy port is not needed, because requests go straight to the rule's
            // listen port.
            ToolTestSupport.start(dir, "Reverse Proxies", config);

            // A plain URL connection with no proxy shows the rule itself is listening and
            // forwarding.
            try (InputStream in = new URL("http://127.0.0.1:" + listenPort + "/page").openStream()) {
                assertEquals("behind the reverse proxy", new String(in.readAllBytes()));
            }
            assertNotNull(ToolTestSupport.recorded("/page"), "the transaction was not recorded");

            CharlesContext.getInstance().getTool(ReverseProxiesTool.class).activate(false);
            // A refused connection throws IOException; if the port still listened, the socket
            // would open and close cleanly and the assertion would fail.
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", listenPort).close());
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
