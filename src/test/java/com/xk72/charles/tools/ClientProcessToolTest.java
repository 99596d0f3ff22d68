/*
 * Checks that the Client Process tool names the local program behind a proxied request. curl runs
 * as a separate process through the proxy, so there is an outside program to find. The test is
 * skipped unless lsof and curl exist at the listed paths. The recorded transaction for the path is
 * then read, and its notes must contain the program name.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With Client Process enabled, the local program that made the request (curl) is noted on the
 * recorded transaction.
 */
class ClientProcessToolTest {

    @Test
    void clientProcessIsNoted(@TempDir File dir) throws Exception {
        // assumeTrue ends the test as skipped, not failed, when neither lsof path exists.
        assumeTrue(new File("/usr/bin/lsof").exists() || new File("/usr/sbin/lsof").exists(), "lsof is not installed");
        assumeTrue(new File("/usr/bin/curl").exists(), "curl is not installed");
        HttpServer server = ToolTestSupport.server(exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        try {
            SelectedHostsToolConfiguration config = new SelectedHostsToolConfiguration();
            config.setToolEnabled(true);
            int proxyPort = ToolTestSupport.start(dir, "Client Process", config);

            // -s silences curl's progress output and -x sends the request through the proxy's
            // port.
            Process curl = new ProcessBuilder("curl", "-s", "-x", "http://127.0.0.1:" + proxyPort, "http://127.0.0.1:" + server.getAddress().getPort() + "/page").start();
            // waitFor blocks until curl exits, so its request has finished before the transaction
            // is looked up; a non-zero exit fails the test.
            assertTrue(curl.waitFor() == 0, "curl failed");
            Transaction transaction = ToolTestSupport.recorded("/page");
            assertNotNull(transaction);
            String notes = transaction.getNotes();
            assertTrue(notes != null && notes.contains("Client Process: curl"), "notes: " + notes);
        } finally {
            ToolTestSupport.stop();
            server.stop(0);
        }
    }
}
