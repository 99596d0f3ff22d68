package com.xk72.proxy.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.sun.net.httpserver.HttpServer;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.ConnectionInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A client using HttpProxyFactory as its proxy reaches an HTTP server on 127.0.0.1.
 */
class HttpProxyTest {
    private HttpServer server;
    private HttpProxyFactory proxy;
    private final Map<ProxyEvent, List<String>> events = new IdentityHashMap<>();

    /** Records the callbacks each transaction gets, in order. */
    private final class Recorder extends ProxyAdapter {
        private void add(ProxyEvent e, String name) {
            synchronized (events) {
                events.computeIfAbsent(e, k -> new ArrayList<>()).add(name);
                events.notifyAll();
            }
        }

        @Override public void transactionConnect(ProxyEvent e) { add(e, "connect"); }
        @Override public void receivedRequestAddress(ProxyEvent e) { add(e, "address"); }
        @Override public void receivedRequestURL(ProxyEvent e) { add(e, "url"); }
        @Override public void receivedRequestHeader(ProxyEvent e) { add(e, "requestHeader"); }
        @Override public void resolvingRemote(ProxyEvent e) { add(e, "resolving"); }
        @Override public void connectingToRemote(ProxyEvent e) { add(e, "connecting"); }
        @Override public void connectedToRemote(ProxyEvent e) { add(e, "connected"); }
        @Override public void receivedRequest(ProxyEvent e) { add(e, "request"); }
        @Override public void receivedResponseHeader(ProxyEvent e) { add(e, "responseHeader"); }
        @Override public void receivedResponse(ProxyEvent e) { add(e, "response"); }
        @Override public void transactionException(ProxyEvent e) { add(e, "exception"); }
        @Override public void transactionComplete(ProxyEvent e) { add(e, "complete"); }
    }

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = "POST".equals(exchange.getRequestMethod()) ? body : "hello world".getBytes(StandardCharsets.US_ASCII);
            // POST answers are chunked (length 0), GET answers have a Content-Length
            exchange.sendResponseHeaders(200, "POST".equals(exchange.getRequestMethod()) ? 0 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        proxy = new HttpProxyFactory();
        proxy.addProxyListener(new Recorder());
        proxy.start(0);
    }

    @AfterEach
    void stop() throws Exception {
        proxy.stop();
        server.stop(0);
    }

    private List<List<String>> awaitTransactions(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (true) {
                List<List<String>> done = new ArrayList<>();
                for (List<String> names : events.values()) {
                    String last = names.get(names.size() - 1);
                    if (last.equals("complete") || last.equals("exception")) {
                        done.add(new ArrayList<>(names));
                    }
                }
                if (done.size() >= count || System.currentTimeMillis() > end) {
                    return done;
                }
                events.wait(100);
            }
        }
    }

    private static String body(ConnectionInput in, HttpFields response) throws Exception {
        InputStream body = "chunked".equalsIgnoreCase(response.getField("Transfer-Encoding")) ? new ChunkedInputStream(in) : null;
        byte[] data;
        if (body != null) {
            data = body.readAllBytes();
        } else {
            data = new byte[(int) response.getLongField("Content-Length")];
            in.readFully(data, 0, data.length);
        }
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Test
    void relaysRequestsOverOneClientConnection() throws Exception {
        String target = "http://127.0.0.1:" + server.getAddress().getPort();
        int clientPort;
        try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
            clientPort = client.getLocalPort();
            OutputStream out = client.getOutputStream();
            ConnectionInput in = new ConnectionInput(client.getInputStream());

            out.write(("GET " + target + "/hello HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            HttpFields response = in.readHeaders();
            assertEquals(200, response.getResponseStatus());
            assertEquals("Keep-alive", response.getField("Proxy-Connection"));
            assertEquals("hello world", body(in, response));

            out.write(("POST " + target + "/echo HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nfirst\r\n7\r\n, again\r\n0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            response = in.readHeaders();
            assertEquals(200, response.getResponseStatus());
            assertEquals("first, again", body(in, response));

            out.write(("POST " + target + "/echo HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\nname=val&").getBytes(StandardCharsets.US_ASCII));
            response = in.readHeaders();
            assertEquals("name=val&", body(in, response));
        }
        List<List<String>> done = awaitTransactions(3);
        assertEquals(3, done.size());
        synchronized (events) {
            for (ProxyEvent e : events.keySet()) {
                assertEquals(clientPort, e.getClientPort(), "the client's own port is recorded");
                assertEquals(proxy.getPort(), e.getClientLocalPort());
            }
        }
        List<String> order = List.of("connect", "address", "url", "requestHeader", "resolving", "connecting", "connected",
                "request", "responseHeader", "response", "complete");
        for (List<String> names : done) {
            List<String> seen = new ArrayList<>(names);
            // the kept-alive connection is not resolved or connected again
            List<String> expected = new ArrayList<>(order);
            if (!seen.contains("connecting")) {
                expected.removeAll(List.of("resolving", "connecting", "connected"));
            }
            assertEquals(expected, seen);
        }
    }

    @Test
    void http10ClientGetsAGzippedAnswerDecodedWithoutChunking() throws Exception {
        server.createContext("/gz", exchange -> {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
                zip.write("hello".getBytes(StandardCharsets.US_ASCII));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, gz.size());
            exchange.getResponseBody().write(gz.toByteArray());
            exchange.close();
        });
        try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
            client.setSoTimeout(10000);
            client.getOutputStream().write(("GET http://127.0.0.1:" + server.getAddress().getPort() + "/gz HTTP/1.0\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            ConnectionInput in = new ConnectionInput(client.getInputStream());
            HttpFields response = in.readHeaders();
            assertEquals(200, response.getResponseStatus());
            // the proxy decodes for an HTTP/1.0 client, so the body ends when it closes the connection
            assertNull(response.getField("Transfer-Encoding"));
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void proxyCredentialsAreNotPassedOnToTheOrigin() throws Exception {
        server.createContext("/auth", exchange -> {
            byte[] answer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
            client.getOutputStream().write(("GET http://127.0.0.1:" + server.getAddress().getPort() + "/auth HTTP/1.1\r\nHost: x\r\n"
                    + "Proxy-Authorization: Basic eDp5\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ConnectionInput in = new ConnectionInput(client.getInputStream());
            HttpFields response = in.readHeaders();
            assertEquals("null", body(in, response), "the origin saw no Authorization header");
        }
    }

    @Test
    void unreachableHostGetsErrorPage() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
            client.getOutputStream().write(("GET http://127.0.0.1:" + closedPort + "/ HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ConnectionInput in = new ConnectionInput(client.getInputStream());
            HttpFields response = in.readHeaders();
            assertEquals(503, response.getResponseStatus());
            assertTrue(body(in, response).contains("Connection Failed"));
        }
        List<List<String>> done = awaitTransactions(1);
        assertEquals("exception", done.get(0).get(done.get(0).size() - 1));
    }

    @Test
    void connectTunnelRelaysBytes() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread echoer = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (Exception e) {
                    // the test fails on the client side
                }
            });
            echoer.start();
            try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
                OutputStream out = client.getOutputStream();
                out.write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                ConnectionInput in = new ConnectionInput(client.getInputStream());
                assertEquals(200, in.readHeaders().getResponseStatus());
                out.write("ping\u0001pong".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                byte[] back = new byte[9];
                in.readFully(back, 0, back.length);
                assertEquals("ping\u0001pong", new String(back, StandardCharsets.ISO_8859_1));
            }
            echoer.join(5000);
        }
    }
}
