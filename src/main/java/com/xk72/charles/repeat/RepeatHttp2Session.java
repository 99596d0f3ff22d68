/*
 * Opens an HTTP/2 connection for repeating recorded requests and carries each one as a stream over
 * it. The constructor sends the connection preface and the client SETTINGS, reads and acknowledges
 * the server's SETTINGS, then starts a background frame reader over the server and client
 * endpoints. Each openStream call takes the next odd stream id, registers a StreamPair of request
 * and response controllers in the shared streams map, and returns a HexParser wired to that
 * stream. The streams map is also the monitor for header ordering and for close(), which resets
 * every stream and waits for the map to empty before sending GOAWAY.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.throttling.ConnectionSettings;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.http2.Frame;
import com.xk72.proxy.http2.Frame.Type;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.StreamIdSet;
import com.xk72.proxy.http2.StreamController;
import com.xk72.proxy.io.NullOutputStream;
import com.xk72.proxy.io.HttpRequestWriter;
import com.renleto.util.BackgroundTasks;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

public final class RepeatHttp2Session {
    /**
     * HTTP/2 client connection preface; it must be the first bytes written on the connection,
     * before any frame.
     */
    private static final byte[] CONNECTION_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes();

    private final HttpRemoteConnection connection;
    private final ProxyEvent event;
    private final Http2ProxyHandler.Http2EndPoint clientEndPoint;
    private final Http2ProxyHandler.Http2EndPoint serverEndPoint;
    private final StreamIdSet settings = new StreamIdSet();

    /**
     * Highest stream id handed out so far, where 0 means none yet; openStream changes it only
     * while holding the streams lock.
     */
    volatile int lastStreamId = 0;
    /**
     * Highest stream id whose headers have been written; RepeatOutputStream blocks on it so that
     * headers leave in stream id order.
     */
    private volatile int acknowledgedStreamId = 0;
    /**
     * Open streams by id; also the lock and the wait/notify monitor for stream allocation, header
     * ordering and close().
     */
    final Map<Integer, StreamPair> streams = new HashMap<Integer, StreamPair>();

    public RepeatHttp2Session(HttpRemoteConnection connection, ProxyEvent proxyEvent) throws IOException {
        this.connection = connection;
        this.event = proxyEvent;

        String endpointName = connection.describe();
        // Its request writer wraps a NullOutputStream, so bytes written through it are discarded.
        clientEndPoint = new ClientEndPoint(this, Http2ProxyHandler.Http2EndPoint.EndPointType.CLIENT, endpointName, null,
                new HttpRequestWriter(new NullOutputStream()));
        serverEndPoint = new Http2ProxyHandler.Http2EndPoint(Http2ProxyHandler.Http2EndPoint.EndPointType.SERVER, endpointName,
                connection.getEndpoint(), connection.getStream());

        connection.getStream().write(CONNECTION_PREFACE, 0, CONNECTION_PREFACE.length);

        // Client settings: ENABLE_PUSH = 0, INITIAL_WINDOW_SIZE = Integer.MAX_VALUE
        byte[] data = new byte[12];
        // Each setting is a 2-byte identifier followed by a 4-byte value, so the two settings fill
        // offsets 0-5 and 6-11 of the 12-byte payload.
        Frame.writeShort(data, 0, (short) 2);
        Frame.writeInt(data, 2, 0);
        Frame.writeShort(data, 6, (short) 4);
        Frame.writeInt(data, 8, Integer.MAX_VALUE);
        Frame frame = new Frame(Type.SETTINGS, (byte) 0, 0, data, 0, 12);
        // The same frame is applied as peer settings on the server endpoint and as local settings
        // on the client endpoint before it is sent, so both sides use the same limits.
        serverEndPoint.applyPeerSettings(frame);
        clientEndPoint.applySettings(frame);

        serverEndPoint.sendFrame(frame);

        serverEndPoint.setConnectionWindowSize(-16711680);

        // Read the server's settings frame
        Frame serverSettings = Frame.read(serverEndPoint.getFrameInput(), new byte[16]);
        // The first frame read is treated as the server's SETTINGS and applied mirrored: as peer
        // settings for the client endpoint and as local settings for the server endpoint.
        clientEndPoint.applyPeerSettings(serverSettings);
        serverEndPoint.applySettings(serverSettings);

        // Acknowledge the server's settings
        serverEndPoint.sendFrame(new Frame(Type.SETTINGS, (byte) 1, 0, new byte[0], 0, 0));

        // From here on the reader delivers inbound frames on another thread while callers open
        // streams, which is why shared state is guarded by the streams lock.
        BackgroundTasks.execute(new Http2FrameReader(this, false, serverEndPoint, clientEndPoint, new FrameListener(this), new DirectFrameReader(this)));
    }

    /**
     * Returns null if the id was never opened or has already been removed from the map.
     */
    final StreamPair getStream(int streamId) {
        final StreamPair streamPair;
        synchronized (streams) {
            streamPair = streams.get(streamId);
        }
        return streamPair;
    }

    /**
     * Resets input on every request stream, then on every response stream, then blocks on the
     * streams monitor until the map is empty. An interrupt surfaces as InterruptedIOException and
     * skips both GOAWAY and closing the connection. GOAWAY is sent only while the connection is
     * still available, and the finally block closes the connection even if sending it fails.
     */
    public final void close() throws IOException {
        synchronized (streams) {
            for (StreamPair streamPair : streams.values()) {
                streamPair.getRequest().resetInput(0);
            }

            for (StreamPair streamPair : streams.values()) {
                streamPair.getResponse().resetInput(0);
            }

            while (!streams.isEmpty()) {
                try {
                    streams.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }

        if (connection.isAvailable()) {
            try {
                byte[] data = new byte[8];
                Frame.writeStreamId(data, 0, 0); // lastStreamId
                Frame.writeInt(data, 4, 0); // ERROR_CODE.NO_ERROR
                serverEndPoint.sendFrame(new Frame(Type.GOAWAY, (byte) 0, 0, data, 0, 8));
            } finally {
                connection.close();
            }
        }
    }

    public final boolean isOpen() {
        return connection.isAvailable();
    }

    /**
     * Blocks until the given stream has written its headers; id 0 returns at once because
     * acknowledgedStreamId starts at 0. An interrupt ends the wait silently.
     */
    protected final void waitForAcknowledgement(final int streamId) {
        synchronized (streams) {
            try {
                while (acknowledgedStreamId < streamId) {
                    streams.wait();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Wakes every waiter; those whose target id is now reached go on, and the others wait again.
     */
    protected final void acknowledgeStream(final int streamId) {
        synchronized (streams) {
            acknowledgedStreamId = streamId;
            streams.notifyAll();
        }
    }

    /**
     * Ids run 1, 3, 5, and so on: with lastStreamId 0 the new id is 1, and with 3 it is 5. The
     * previous id is captured alongside the new one so that this stream's headers wait for it. The
     * id and its map entry are created under one lock, so they appear together.
     */
    public final HexParser openStream(final ConnectionSettings connectionSettings, final Transaction transaction) throws IOException {
        int previousStreamId;
        int streamId;
        Http2InputStream in;
        Http2InputStream responseIn;
        Http2OutputStream responseOut;
        RepeatOutputStream out;
        RepeatExchange httpExchange;

        synchronized (streams) {
            previousStreamId = lastStreamId;
            streamId = previousStreamId == 0 ? 1 : previousStreamId + 2;
            lastStreamId = streamId;

            in = new Http2InputStream(connectionSettings, streamId, clientEndPoint);
            responseIn = new Http2InputStream(connectionSettings, streamId, serverEndPoint);
            responseOut = new Http2OutputStream(null, streamId, responseIn, clientEndPoint);
            out = new RepeatOutputStream(this, settings, streamId, in, serverEndPoint, previousStreamId, streamId);
            streams.put(streamId, new StreamPair(new StreamController(in, out), new StreamController(responseIn, responseOut)));
        }

        // A recorded request body is queued into the request input before the exchange is built,
        // so it is already there when the exchange reads it.
        if (transaction.hasRequestBody()) in.onData(transaction.getRequestBody());

        httpExchange = new RepeatExchange(this, connection, event, false, responseIn, out, null, streamId);
        return new HexParser(httpExchange, in, responseOut);
    }

}
