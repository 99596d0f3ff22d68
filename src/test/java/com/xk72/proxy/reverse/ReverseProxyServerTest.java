package com.xk72.proxy.reverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A client talking to the reverse proxy's port reaches the target server, and redirects from the
 * target are pointed back at the reverse proxy.
 */
class ReverseProxyServerTest {
    private HttpServer server;
    private ReverseProxyServer proxy;
    private volatile String hostSeen;
    private final CountDownLatch completed = new CountDownLatch(1);

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hostSeen = exchange.getRequestHeaders().getFirst("Host");
            if (exchange.getRequestURI().getPath().equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/page");
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = ("page " + exchange.getRequestURI()).getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        proxy = new ReverseProxyServer();
        proxy.setTargetHost("127.0.0.1");
        proxy.setTargetPort(server.getAddress().getPort());
        proxy.setRewriteEnabled(true);
        proxy.addProxyListener(new ProxyAdapter() {
            @Override
            public void transactionComplete(ProxyEvent event) {
                completed.countDown();
            }
        });
        proxy.listen(new InetSocketAddress("127.0.0.1", 0));
    }

    @AfterEach
    void stop() throws Exception {
        proxy.stop();
        server.stop(0);
    }

    @Test
    void forwardsToTarget() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getPort() + "/page?q=1").openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("page /page?q=1", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), hostSeen);
        assertTrue(completed.await(5, TimeUnit.SECONDS), "the transaction was not reported");
    }

    @Test
    void redirectsPointBackAtTheProxy() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getPort() + "/moved").openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertEquals("http://127.0.0.1:" + proxy.getPort() + "/page", connection.getHeaderField("Location"));
    }
}
