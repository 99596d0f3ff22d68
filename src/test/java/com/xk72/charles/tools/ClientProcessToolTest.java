package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Client Process enabled, the local program that made the request (this JVM) is noted on the
 * recorded transaction.
 */
class ClientProcessToolTest {

    @Test
    void clientProcessIsNoted(@TempDir File dir) throws Exception {
        assumeTrue(new File("/usr/bin/lsof").exists() || new File("/usr/sbin/lsof").exists(), "lsof is not installed");
        HttpServer server = ToolTestSupport.server(exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        try {
            SelectedHostsToolConfiguration config = new SelectedHostsToolConfiguration();
            config.setToolEnabled(true);
            int proxyPort = ToolTestSupport.start(dir, "Client Process", config);

            try (InputStream in = ToolTestSupport.open(proxyPort, "http://127.0.0.1:" + server.getAddress().getPort() + "/page").getInputStream()) {
                in.readAllBytes();
            }
            Transaction transaction = ToolTestSupport.recorded("/page");
            assertNotNull(transaction);
            String notes = transaction.getNotes();
            assertTrue(notes != null && notes.contains("Client Process: java"), "notes: " + notes);
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
