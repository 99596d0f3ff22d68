/*
 * Tests the Map Local tool in two ways. The first runs it through a started proxy: a mapping from
 * a server path pattern to a temp folder must answer a matching request from the file, with a
 * content type and a header naming the file, while a non-matching path still reaches the server.
 * The second drives MapLocalToolFilter directly on hand-built ProxyEvents, with no proxy. There, a
 * percent-encoded parent-directory path must be refused with a note, and an inside path must be
 * pointed at a local listener that serves the file over a raw socket.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.sun.net.httpserver.HttpServer;
import com.xk72.net.Location;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Map Local enabled in the saved settings, a matching request is answered from the local
 * folder with the file's content type; paths leading out of the folder are refused.
 */
class MapLocalToolTest {

    @Test
    void matchingRequestIsAnsweredFromTheLocalFolder(@TempDir File dir) throws Exception {
        File folder = new File(dir, "site");
        folder.mkdirs();
        // This is the file the mapping should serve; its exact JSON text is compared below.
        Files.write(new File(folder, "data.json").toPath(), "{\"local\":true}".getBytes(StandardCharsets.UTF_8));
        HttpServer server = ToolTestSupport.server(exchange -> {
            byte[] body = "remote".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            int port = server.getAddress().getPort();
            MapLocalTool.MapLocalConfiguration config = new MapLocalTool.MapLocalConfiguration();
            config.setToolEnabled(true);
            // The location ties the mapping to this server's host and port and to paths under
            // /static/, which is why /other.json below is not mapped.
            config.getMappings().add(new MapLocalTool.MapLocalConfiguration.MapLocalMapping(new Location("127.0.0.1:" + port + "/static/*"), folder.getPath(), true));
            int proxyPort = ToolTestSupport.start(dir, "Map Local", config);

            HttpURLConnection connection = ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + port + "/static/data.json");
            assertEquals("{\"local\":true}", read(connection));
            assertEquals("application/json", connection.getHeaderField("Content-Type"));
            // The header holds the full path of the file that was served, built here from the same
            // folder-and-name join.
            assertEquals(new File(folder, "data.json").getPath(), connection.getHeaderField("X-Charles-Map-Local"));

            // Outside the pattern, the request goes on to the server, which answers "remote".
            assertEquals("remote", read(ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + port + "/other.json")));
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }

    @Test
    void pathOutsideTheFolderIsNotServed(@TempDir File dir) throws Exception {
        File folder = new File(dir, "site");
        folder.mkdirs();
        // secret.txt sits one level above the mapped folder, so only a path that climbs out of the
        // folder could reach it.
        Files.write(new File(dir, "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        MapLocalTool.MapLocalConfiguration config = new MapLocalTool.MapLocalConfiguration();
        config.getMappings().add(new MapLocalTool.MapLocalConfiguration.MapLocalMapping(new Location("example.com/static/*"), folder.getPath(), true));
        // No proxy is started; update alone gives the filter its mappings.
        MapLocalToolFilter filter = new MapLocalToolFilter();
        filter.update(config);

        // ..%2F is a percent-encoded ../, which after decoding would step from the folder up to
        // secret.txt.
        ProxyEvent event = event("/static/..%2Fsecret.txt");
        filter.receivedRequestURL(event);
        // The remote port is left at 0, so no listener was set up for this event; the refusal
        // shows up only as the note.
        assertEquals(0, event.getRemotePort());
        assertTrue(String.valueOf(event.getAttribute(ProxyEvent.NOTES_ATTRIBUTE)).contains("outside the destination directory"));

        Files.write(new File(folder, "inside.txt").toPath(), "inside".getBytes(StandardCharsets.UTF_8));
        ProxyEvent inside = event("/static/inside.txt");
        filter.receivedRequestURL(inside);
        // For a path inside the folder, the filter sets a remote address and port, and the test
        // connects there itself to do what the proxy would.
        assertNotEquals(0, inside.getRemotePort());
        try (Socket socket = new Socket(inside.getRemoteAddress(), inside.getRemotePort())) {
            // ISO-8859-1 keeps each byte as one character in both directions, so the raw request
            // and response are not altered.
            socket.getOutputStream().write("GET /static/inside.txt HTTP/1.1\r\nHost: example.com\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            // readAllBytes returns only once the listener closes the connection, so the whole
            // response from status line to body is checked.
            assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("inside"), response);
        }
    }

    /**
     * Builds an event for example.com; the ProxyEvent constructor needs a ProxyAware source,
     * supplied by a dynamic proxy whose handler returns null for every call.
     */
    private static ProxyEvent event(String path) {
        ProxyAware source = (ProxyAware) java.lang.reflect.Proxy.newProxyInstance(ProxyAware.class.getClassLoader(), new Class<?>[] { ProxyAware.class }, (proxy, method, args) -> null);
        ProxyEvent event = new ProxyEvent(source);
        event.setProtocol("http");
        event.setHost("example.com");
        event.setPath(path);
        return event;
    }

    /**
     * getInputStream throws for a 4xx or 5xx status, so an error answer fails the test here
     * instead of being read as a body.
     */
    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
