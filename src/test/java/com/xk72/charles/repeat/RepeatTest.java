/*
 * Runs the proxy headless on a port found free beforehand and sends one request through it with
 * HttpURLConnection to a JDK HttpServer. It then repeats the recorded request three ways.
 * TransactionRepeater repeats it into the recording session. A RepeatTask repeats it five times on
 * two threads into a new Session. A second RepeatTask uses three threads and the default iteration
 * count. The server's counter is shared with its pool threads and numbers every answer, so the
 * running total shows how many requests reached it.
 */
package com.xk72.charles.repeat;

import com.renleto.util.ConfigurationFiles;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.Main;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Records a request through the headless proxy, repeats it into the same session, then repeats it
 * 5 times, 2 at once, into a new session, and once with more threads than iterations.
 */
class RepeatTest {

    @Test
    void repeatAndAdvancedRepeat(@TempDir File dir) throws Exception {
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each answer names its sequence number and the X-Test header. So the first reply must
            // read "answer 1 to original", and later replies show whether the header was copied.
            byte[] body = ("answer " + count.incrementAndGet() + " to " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pool of four threads lets concurrent repeats be served at once instead of one after
        // another.
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        int proxyPort;
        // Binding port 0 and closing the socket at once yields a free port number for the proxy
        // configuration.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        try {
            CharlesConfiguration configuration = new CharlesConfiguration();
            configuration.init();
            configuration.getProxyConfiguration().setPort(proxyPort);
            configuration.getStartupConfiguration().setCheckUpdates(false);
            File configFile = new File(dir, "test.config");
            ConfigurationFiles.writeToFile(configFile, configuration);
            File data = new File(dir, "data");
            data.mkdirs();
            // Data storage goes to a subdirectory created first; the property must be set before
            // Main.main starts the application.
            System.setProperty("charles.data", data.getPath());
            Main.main(new String[] { "-headless", "-config", configFile.getPath() });

            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
            // Routing through an HTTP proxy on the configured port is what makes the request
            // appear in the recording session.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            connection.setRequestProperty("X-Test", "original");
            try (InputStream in = connection.getInputStream()) {
                assertEquals("answer 1 to original", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
            List<Transaction> recorded = waitFor(session, 1);

            // Repeating the whole session node sends its one transaction again, and the copy lands
            // in the same session, which then holds two.
            new TransactionRepeater(new ModelNode[] { session }).execute();
            List<Transaction> repeated = waitFor(session, 2);
            assertEquals(2, count.get());
            assertEquals(200, repeated.get(1).getResponseStatus());
            assertEquals("original", repeated.get(1).getRequestHeader().getField("X-Test"));

            Session newSession = new Session();
            RepeatTask task = new RepeatTask(new ModelNode[] { recorded.get(0) });
            task.setIterations(5);
            task.setThreadCount(2);
            task.setRecordingSession(newSession);
            task.execute();
            waitFor(newSession, 5);
            // Seven requests are the original, the first repeat and five advanced repeats. The old
            // session still holds two because this task records into newSession.
            assertEquals(7, count.get());
            assertEquals(2, waitFor(session, 2).size());

            // fewer iterations than threads: the extra threads send nothing
            Session single = new Session();
            RepeatTask once = new RepeatTask(new ModelNode[] { recorded.get(0) });
            // Iterations is left at its default, and the total of 8 below shows that one request
            // was sent.
            once.setThreadCount(3);
            once.setRecordingSession(single);
            once.execute();
            waitFor(single, 1);
            // The pause gives any extra request time to arrive before the count is checked, since
            // waitFor returns as soon as one transaction is present.
            Thread.sleep(300);
            assertEquals(8, count.get());
        } finally {
            server.stop(0);
            // Stopping the proxy in finally keeps a failed assertion from leaving it bound to the
            // port.
            CharlesContext.getInstance().getProxyManager().stop();
        }
    }

    /**
     * Rebuilds the list on each 50 ms pass for up to 10 seconds. It stops early only once enough
     * transactions exist and all have status 200. The final assertEquals also fails when there are
     * more transactions than expected.
     */
    private static List<Transaction> waitFor(Session session, int expected) throws InterruptedException {
        List<Transaction> found = new ArrayList<Transaction>();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            found.clear();
            collect(session, found);
            if (found.size() >= expected && found.stream().allMatch(t -> t.getResponseStatus() == 200)) {
                break;
            }
        }
        assertEquals(expected, found.size());
        return found;
    }

    private static void collect(ModelNode node, List<Transaction> found) {
        if (node instanceof Transaction) {
            found.add((Transaction) node);
        }
        for (ModelNode child : node.getChildren()) {
            collect(child, found);
        }
    }
}
