/*
 * Starts the application headless and builds a Transaction with an HTTP/2 request header aimed at
 * a raw-socket server on loopback. It runs a RepeatTask of three iterations on two threads into a
 * fresh Session. The server thread speaks just enough HTTP/2 to answer each request, and counts
 * connections and requests in atomics shared with the test thread. The test polls the session
 * until three answered transactions appear, then checks each answer and that all three used one
 * connection.
 */
package com.xk72.charles.repeat;

import com.renleto.util.ConfigurationFiles;
import com.xk72.charles.Main;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http2.Http2Fields;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A request recorded over HTTP/2 is repeated over HTTP/2 (prior knowledge on plain TCP): three
 * iterations, two at once, share one connection and each answer is recorded.
 */
class RepeatHttp2Test {

    @Test
    void http2RequestIsRepeatedOverOneConnection(@TempDir File dir) throws Exception {
        CharlesConfiguration configuration = new CharlesConfiguration();
        configuration.init();
        configuration.getProxyConfiguration().setPort(0);
        configuration.getStartupConfiguration().setCheckUpdates(false);
        File configFile = new File(dir, "test.config");
        ConfigurationFiles.writeToFile(configFile, configuration);
        // charles.data is set before Main.main so the application's data goes under the temporary
        // directory.
        System.setProperty("charles.data", dir.getPath());
        Main.main(new String[] { "-headless", "-config", configFile.getPath() });

        AtomicInteger connections = new AtomicInteger();
        AtomicInteger requests = new AtomicInteger();
        // Closing this socket when the try block ends makes a pending accept throw, and isClosed
        // then ends the serve loop.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread serverThread = new Thread(() -> serve(server, connections, requests));
            // Daemon so a read blocked on a live connection cannot keep the JVM running after the
            // test.
            serverThread.setDaemon(true);
            serverThread.start();

            Transaction recorded = new Transaction();
            recorded.setProtocol("http");
            recorded.setHost("127.0.0.1");
            recorded.setPort(server.getLocalPort());
            recorded.setPath("/h2");
            recorded.setMethod("GET");
            recorded.setProtocolVersion("HTTP/2.0");
            Http2Fields header = new Http2Fields();
            header.setRequestFields("GET", "http", "127.0.0.1", server.getLocalPort(), "/h2", "HTTP/2.0", false);
            recorded.setRequestHeader(header);

            Session session = new Session();
            RepeatTask task = new RepeatTask(new ModelNode[] { recorded });
            task.setIterations(3);
            task.setThreadCount(2);
            task.setRecordingSession(session);
            task.execute();

            List<Transaction> repeated = new ArrayList<Transaction>();
            // Polls every 50 ms for up to 10 seconds. Each pass rebuilds the list from the session
            // tree and drops transactions without a response body yet, so only finished repeats
            // count.
            for (long end = System.currentTimeMillis() + 10000; repeated.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
                repeated.clear();
                for (ModelNode node : session.getChildren()) {
                    collect(node, repeated);
                }
                repeated.removeIf(transaction -> transaction.getResponseBody() == null);
            }
            assertEquals(3, repeated.size());
            for (Transaction transaction : repeated) {
                assertEquals(200, transaction.getResponseStatus());
                assertEquals("HTTP/2.0", transaction.getProtocolVersion());
                assertEquals("h2 answer", new String(transaction.getResponseBody(), StandardCharsets.US_ASCII));
            }
            assertEquals(3, requests.get());
            // One connection for three requests shows the repeats were sent as streams on a shared
            // connection rather than one connection each.
            assertEquals(1, connections.get());
        }
    }

    /**
     * A depth-first walk that adds every Transaction found at any depth of the tree.
     */
    private static void collect(ModelNode node, List<Transaction> found) {
        if (node instanceof Transaction) {
            found.add((Transaction) node);
        }
        for (ModelNode child : node.getChildren()) {
            collect(child, found);
        }
    }

    /**
     * A minimal HTTP/2 server: answers each finished request stream with status 200 (HPACK static
     * index 8) and a fixed body.
     */
    private static void serve(ServerSocket server, AtomicInteger connections, AtomicInteger requests) {
        // Each accepted connection is served until it ends before the next accept, so connections
        // are handled one at a time.
        while (!server.isClosed()) {
            // An EOF or reset from the client throws IOException, which is caught below and ends
            // only this connection.
            try (Socket socket = server.accept()) {
                connections.incrementAndGet();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // Skips the 24-byte client connection preface, then sends an empty SETTINGS frame
                // (type 4) as the server's preface.
                in.readFully(new byte[24]);
                writeFrame(out, 4, 0, 0, new byte[0]);
                while (true) {
                    byte[] header = new byte[9];
                    in.readFully(header);
                    // The first three header bytes are the big-endian 24-bit payload length; for
                    // example, bytes 00 00 06 give a 6-byte payload.
                    byte[] payload = new byte[((header[0] & 0xff) << 16) | ((header[1] & 0xff) << 8) | (header[2] & 0xff)];
                    in.readFully(payload);
                    int type = header[3];
                    int flags = header[4];
                    // The top bit of the stream id is reserved, hence the 0x7f mask.
                    int streamId = ((header[5] & 0x7f) << 24) | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 8) | (header[8] & 0xff);
                    // A SETTINGS frame without the ACK flag is acknowledged with an empty SETTINGS
                    // frame flagged 1. Frame types not matched here are read and ignored.
                    if (type == 4 && (flags & 1) == 0) {
                        writeFrame(out, 4, 1, 0, new byte[0]);
                    } else if ((type == 0 || type == 1) && (flags & 1) != 0) {
                        requests.incrementAndGet();
                        // Sends HEADERS with END_HEADERS (flag 4) holding a single HPACK byte,
                        // then DATA with END_STREAM on the same stream.
                        writeFrame(out, 1, 4, streamId, new byte[] { (byte) 0x88 });
                        writeFrame(out, 0, 1, streamId, "h2 answer".getBytes(StandardCharsets.US_ASCII));
                    } else if (type == 7) {
                        break;
                    }
                }
            } catch (IOException e) {
                // next connection
            }
        }
    }

    /**
     * Builds the 9-byte frame header from a 24-bit length, the type, the flags and the stream id,
     * all big-endian through shifts and byte casts.
     */
    private static void writeFrame(OutputStream out, int type, int flags, int streamId, byte[] payload) throws IOException {
        byte[] header = { (byte) (payload.length >>> 16), (byte) (payload.length >>> 8), (byte) payload.length, (byte) type, (byte) flags,
                (byte) (streamId >>> 24), (byte) (streamId >>> 16), (byte) (streamId >>> 8), (byte) streamId };
        // Header and payload are written under the stream's lock so that two frames cannot
        // interleave on the wire.
        synchronized (out) {
            out.write(header);
            out.write(payload);
            out.flush();
        }
    }
}
