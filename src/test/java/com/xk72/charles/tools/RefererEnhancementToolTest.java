/*
 * Checks that the Referer Enhancement tool fills in a missing Referer for a .swf request. The
 * local server answers other paths with an HTML page embedding movie.swf, and for the .swf it
 * records the Referer it received. The page must be fetched through the proxy first so the tool
 * can see the embed. HttpURLConnection sends no Referer of its own, so the recorded value can only
 * come from the tool.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Referer Enhancement enabled, a .swf request without a Referer gets the page that referenced
 * the .swf.
 */
class RefererEnhancementToolTest {

    @Test
    void swfRequestGetsReferer(@TempDir File dir) throws Exception {
        AtomicReference<String> referer = new AtomicReference<>();
        HttpServer server = ToolTestSupport.server(exchange -> {
            byte[] body;
            if (exchange.getRequestURI().getPath().endsWith(".swf")) {
                referer.set(exchange.getRequestHeaders().getFirst("Referer"));
                body = new byte[] { 'F', 'W', 'S' };
            } else {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // The relative src resolves against /site/page.html to /site/movie.swf, the path
                // requested next.
                body = "<html><embed src=\"movie.swf\"></html>".getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            SelectedHostsToolConfiguration config = new SelectedHostsToolConfiguration();
            config.setToolEnabled(true);
            int proxyPort = ToolTestSupport.start(dir, "Referer Enhancement", config);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/site/";

            // The page is read to the end so the proxy has handled the whole HTML before the .swf
            // is asked for.
            try (InputStream in = ToolTestSupport.open(proxyPort, base + "page.html").getInputStream()) {
                in.readAllBytes();
            }
            try (InputStream in = ToolTestSupport.open(proxyPort, base + "movie.swf").getInputStream()) {
                in.readAllBytes();
            }
            // The expected Referer is the page's full URL, not just its path.
            assertEquals(base + "page.html", referer.get());
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
