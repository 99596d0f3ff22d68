/*
 * Checks the Auto Save tool end to end. A configuration with enable-on-startup, a save folder, a
 * 60 second period and the csv exporter goes to ToolTestSupport.start, which returns the port of a
 * running proxy. One request goes through that proxy to a local HTTP server so the session holds a
 * transaction. The save is then triggered directly, and the folder and the session are inspected.
 * The proxy and server are stopped in finally, so a failing assertion does not leave them running
 * for later tests.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Auto Save enabled on startup, its timer runs, and a save exports the session with the
 * chosen exporter into the save folder and clears the session.
 */
class AutoSaveToolTest {

    @Test
    void sessionIsExportedAndCleared(@TempDir File dir) throws Exception {
        HttpServer server = ToolTestSupport.server(exchange -> {
            // The fixed length 2 is the byte count of "ok", which is written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        try {
            File saveDir = new File(dir, "saved");
            saveDir.mkdirs();
            AutoSaveTool.AutoSaveConfiguration config = new AutoSaveTool.AutoSaveConfiguration();
            config.setEnableOnStartup(true);
            config.setSavePath(saveDir.getPath());
            config.setSavePeriod(60);
            config.setExporter("csv");
            int proxyPort = ToolTestSupport.start(dir, "Auto Save", config);

            AutoSaveTool tool = CharlesContext.getInstance().getTool(AutoSaveTool.class);
            assertTrue(tool.isActive(), "the save timer is not running");
            // The body is read to the end so the proxied exchange completes before it is looked up
            // below.
            try (InputStream in = ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + server.getAddress().getPort() + "/page").getInputStream()) {
                in.readAllBytes();
            }
            assertNotNull(ToolTestSupport.recorded("/page"));

            // The timer task's work, run now rather than after the save period.
            tool.autoSave();

            File[] saved = saveDir.listFiles();
            // Exactly one file is expected: the single export of the one session.
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().endsWith(".csv"), saved[0].getName());
            // The exported text must mention the requested path, showing the transaction itself
            // was written.
            assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("/page"));
            // A null lookup now shows the save also cleared the session it exported.
            assertNull(ToolTestSupport.recorded("/page"));
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
