/*
 * Starts one headless program for the whole class from a saved configuration and shares it through
 * static fields. The HTTP and SOCKS proxies run on free ports, transparent proxying is on, and a
 * global throttle is set up for the throttling test to switch on. A loopback HttpServer answers
 * every path with "page " plus the path, or 64 KB of zeros for /big. Each test sends traffic a
 * different way and checks the reply; some also poll the recording session through assertRecorded.
 * Throttling, the upstream proxy and access ranges are restored in finally blocks because later
 * tests use the same running proxy.
 */
package com.xk72.charles;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyConfig;
import com.app.proxy.ProxyEvent;
import com.renleto.util.ConfigurationFiles;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ssl.intercept.SslInterceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Starts the program headless once, with the SOCKS proxy and transparent proxying set in the saved
 * settings, and tries each job ProxyManager starts or applies: SOCKS, transparent requests,
 * throttling, an upstream proxy with Basic authentication and access control.
 */
class ProxyManagerJobsTest {
    private static HttpServer server;
    private static int httpPort;
    private static int socksPort;

    @BeforeAll
    static void start(@TempDir File dir) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/big") ? new byte[64 * 1024] : ("page " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Both ports are found free up front and written into the configuration before the program
        // starts.
        httpPort = freePort();
        socksPort = freePort();
        CharlesConfiguration configuration = new CharlesConfiguration();
        configuration.init();
        configuration.getProxyConfiguration().setPort(httpPort);
        configuration.getProxyConfiguration().setSOCKSPort(socksPort);
        configuration.getProxyConfiguration().setEnableSOCKSProxy(true);
        // HTTP to the test server's port inside SOCKS is relayed and recorded as HTTP
        configuration.getProxyConfiguration().setSocksTransparentHTTPProxyPorts(new int[] { server.getAddress().getPort() });
        configuration.getProxyConfiguration().setTransparentProxy(true);
        configuration.getStartupConfiguration().setCheckUpdates(false);
        // Downloads are limited to 1024 with no latency, so the throttled fetch time comes from
        // bandwidth alone.
        configuration.getThrottlingConfiguration().getGlobalThrottleSetting().setBandwidthDown(1024);
        configuration.getThrottlingConfiguration().getGlobalThrottleSetting().setLatency(0);
        File configFile = new File(dir, "test.config");
        ConfigurationFiles.writeToFile(configFile, configuration);
        new File(dir, "data").mkdirs();
        System.setProperty("charles.data", new File(dir, "data").getPath());
        // The program is started once here; every test below talks to this instance.
        new Main().execute(new String[] { "-headless", "-config", configFile.getPath() });
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        CharlesContext.getInstance().getProxyManager().stop();
    }

    @Test
    void socksClientsAreRelayedAndRecorded() throws Exception {
        // The SOCKS client targets the test server's port, which is listed as transparent HTTP, so
        // the proxy can record the request by its path.
        assertEquals("page /socks", fetch("/socks", new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort))));
        assertRecorded("/socks");
    }

    @Test
    void transparentRequestIsRelayedByItsHostHeader() throws Exception {
        // An origin-form request sent straight to the HTTP port carries no absolute URL, so the
        // Host header is the only thing naming the destination.
        try (Socket socket = new Socket("127.0.0.1", httpPort)) {
            socket.setSoTimeout(10000);
            // HTTP/1.0 lets the connection close after the reply, so readAllBytes stops at end of
            // stream; the 10 s timeout bounds a hang.
            socket.getOutputStream().write(("GET /transparent HTTP/1.0\r\nHost: 127.0.0.1:" + server.getAddress().getPort() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            // (?s) lets . cross line breaks, so the pattern spans status line, headers and body.
            assertTrue(response.matches("(?s)HTTP/1\\.[01] 200 .*page /transparent"), response);
        }
        assertRecorded("/transparent");
    }

    @Test
    void throttlingSlowsDownloads() throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", httpPort));
        long start = System.nanoTime();
        // The first fetch runs unthrottled and gives the baseline time on this machine.
        fetch("/big", proxy);
        long unthrottled = System.nanoTime() - start;
        ProxyManager proxyManager = CharlesContext.getInstance().getProxyManager();
        // Throttling is switched on only around the second fetch and off again in finally, because
        // the other tests share this proxy.
        proxyManager.setThrottling(true);
        try {
            start = System.nanoTime();
            fetch("/big", proxy);
        } finally {
            proxyManager.setThrottling(false);
        }
        long throttled = System.nanoTime() - start;
        // 64 KB at 1024 kbit/s takes about half a second
        assertTrue(throttled > 4 * unthrottled, "throttled " + throttled / 1000000 + " ms, unthrottled " + unthrottled / 1000000 + " ms");
    }

    @Test
    void upstreamProxyGetsBasicCredentials() throws Exception {
        // the upstream, a second proxy instance, answers 407 until the request carries credentials
        HttpServer challenge = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        challenge.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"upstream\"");
            exchange.sendResponseHeaders(407, -1);
            exchange.close();
        });
        challenge.start();
        // A thread-safe list, since the listener runs inside the upstream proxy while the test
        // reads the list.
        List<String> credentials = new CopyOnWriteArrayList<String>();
        SslInterceptor upstream = new SslInterceptor();
        upstream.addProxyListener(new ProxyAdapter() {
            @Override
            public void receivedRequestURL(ProxyEvent event) {
                // Each request's Proxy-Authorization is recorded, a missing one as "null" through
                // String.valueOf. A request without it is sent on to the challenge server, which
                // answers 407. A request that carries it goes to its own target.
                String authorization = event.getRequestHeader().getField("Proxy-Authorization");
                credentials.add(String.valueOf(authorization));
                if (authorization == null) {
                    event.setRemoteAddress(InetAddress.getLoopbackAddress());
                    event.setRemotePort(challenge.getAddress().getPort());
                }
            }
        });
        // Started with port 0; the port actually used is read back with getPort for the upstream
        // settings.
        upstream.start(0);
        ExternalProxyConfiguration external = CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration();
        try {
            ProxyConfig config = new ProxyConfig();
            config.setHost("127.0.0.1");
            config.setPort(upstream.getPort());
            config.setRequiresAuthentication(true);
            config.setUsername("alice");
            config.setPassword("secret");
            external.setAlwaysBypassLocalhost(false);
            external.setConfiguration("http", config);
            external.setEnabled(true);

            assertEquals("page /upstream", fetch("/upstream", new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", httpPort))));
            // The first attempt had no credentials and got 407. The retry carried a Basic value
            // built from the configured user and password, and nothing else reached the upstream.
            assertEquals(Arrays.asList("null", "Basic YWxpY2U6c2VjcmV0"), credentials);
        } finally {
            // The external proxy is disabled first so later tests do not route through the
            // upstream being stopped.
            external.setEnabled(false);
            upstream.stop();
            challenge.stop(0);
        }
    }

    @Test
    void clientsOutsideTheAllowedRangesAreRefused() throws Exception {
        InetAddress address = null;
        // The loops keep the last non-loopback IPv4 address found, so the connection comes from an
        // address the range check sees as non-local.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress candidate : Collections.list(networkInterface.getInetAddresses())) {
                if (candidate instanceof Inet4Address && !candidate.isLoopbackAddress()) {
                    address = candidate;
                }
            }
        }
        // A host with only loopback addresses skips the test instead of failing it.
        assumeTrue(address != null, "no non-loopback address to connect from");
        CharlesConfiguration configuration = CharlesContext.getInstance().getConfiguration();
        // The chosen local address is expected to lie outside this single allowed range.
        configuration.getAccessControlConfiguration().setIpRanges(Arrays.asList("203.0.113.0/24"));
        // Connecting from that address rather than loopback makes it the client address the proxy
        // checks.
        try (Socket socket = new Socket(address, httpPort)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET http://127.0.0.1/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            int read;
            // A refused client may see end of stream or a reset; both count as no answer, read as
            // -1.
            try {
                read = socket.getInputStream().read();
            } catch (SocketException reset) {
                read = -1;
            }
            assertEquals(-1, read, "a refused client gets no answer");
        } finally {
            // Restores the shared configuration's list to empty for the tests that run after this
            // one.
            configuration.getAccessControlConfiguration().setIpRanges(Collections.<String>emptyList());
        }
    }

    /**
     * Fetches a path from the test server through the given proxy. Connection: close and a 10 s
     * read timeout keep a stuck proxy from hanging the test.
     */
    private static String fetch(String path, Proxy proxy) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        connection.setRequestProperty("Connection", "close");
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Binds port 0 to get a free port and closes the socket right away so the program can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * Polls the recording session every 50 ms for up to 5 s; the loop stops early once the path is
     * found with status 200, and the asserts run after that or after the timeout.
     */
    private static void assertRecorded(String path) throws InterruptedException {
        Transaction transaction = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && (transaction == null || transaction.getResponseStatus() != 200); Thread.sleep(50)) {
            transaction = find(CharlesContext.getInstance().getProxyManager().getRecordingSession(), path);
        }
        assertNotNull(transaction, path + " was not recorded");
        assertEquals(200, transaction.getResponseStatus());
    }

    /**
     * The same depth-first search as in HeadlessStartTest: the first Transaction whose path equals
     * the argument, or null.
     */
    private static Transaction find(ModelNode node, String path) {
        if (node instanceof Transaction && path.equals(((Transaction) node).getPath())) {
            return (Transaction) node;
        }
        for (ModelNode child : node.getChildren()) {
            Transaction found = find(child, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
