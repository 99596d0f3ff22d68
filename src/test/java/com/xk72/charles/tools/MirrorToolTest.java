/*
 * Checks that the Mirror tool copies response bodies to disk, under a folder named from host and
 * port and then by path. The local server returns a whole body for ordinary paths and, for a path
 * ending in .bin, a 206 partial response. The test polls for the first file because it appears
 * some time after the client has the response. Fixed sleeps then give writes time to finish before
 * their contents are compared.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Mirror enabled, a response body is written under the save folder by host, port and path.
 */
class MirrorToolTest {

    @Test
    void responseBodyIsWritten(@TempDir File dir) throws Exception {
        HttpServer server = ToolTestSupport.server(exchange -> {
            byte[] body = "mirrored body".getBytes();
            if (exchange.getRequestURI().getPath().endsWith(".bin")) {
                // a range response is written at its offset in the file
                body = "world".getBytes();
                // bytes 6-10/11 places the five bytes of "world" at offsets 6 to 10 of an 11-byte
                // whole.
                exchange.getResponseHeaders().add("Content-Range", "bytes 6-10/11");
                exchange.sendResponseHeaders(206, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            File saveDir = new File(dir, "mirror");
            saveDir.mkdirs();
            MirrorTool.MirrorConfiguration config = new MirrorTool.MirrorConfiguration();
            config.setToolEnabled(true);
            config.setSavePath(saveDir.getPath());
            int proxyPort = ToolTestSupport.start(dir, "Mirror", config);
            int port = server.getAddress().getPort();

            try (InputStream in = ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + port + "/docs/page.txt").getInputStream()) {
                in.readAllBytes();
            }
            Optional<Path> file = Optional.empty();
            // This polls every 50 ms for up to 5 s; the loop's update step sleeps after each look
            // that finds nothing.
            for (long end = System.currentTimeMillis() + 5000; !file.isPresent() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                try (Stream<Path> files = Files.walk(saveDir.toPath())) {
                    file = files.filter(p -> p.getFileName().toString().equals("page.txt")).findFirst();
                }
            }
            assertTrue(file.isPresent(), "no file was written");
            assertTrue(file.get().toString().contains("127.0.0.1_" + port), file.get().toString());
            // The file can exist before its body is fully written, so the content check waits
            // briefly.
            Thread.sleep(200);
            assertEquals("mirrored body", new String(Files.readAllBytes(file.get())));

            try (InputStream in = ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + port + "/docs/range.bin").getInputStream()) {
                in.readAllBytes();
            }
            Thread.sleep(200);
            // range.bin is looked for beside page.txt, since both are under /docs/ on the same
            // server.
            Path range = file.get().resolveSibling("range.bin");
            // Offsets 0 to 5 were never written and read back as six zero bytes, followed by
            // "world" from offset 6.
            assertEquals("\0\0\0\0\0\0world", new String(Files.readAllBytes(range)));
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
