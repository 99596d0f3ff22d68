/*
 * Relays one HTTP/2 connection through the proxy, pairing the client side (the local connection)
 * with the server side (the remote connection). runConnection forwards the 24-byte connection
 * preface and withdraws the CONNECT transaction. It then runs one FrameHandler per direction as
 * background tasks, waits for the client-side one, closes all registered streams and rethrows any
 * recorded failure. newStream and newPushStream build per-stream input and output pairs over the
 * shared StreamTable. Each Http2EndPoint holds one side's settings, HPACK state, flow-control
 * counters and settings-ack wait, shared between the threads that read and write frames for it.
 */
package com.xk72.proxy.http2;

import com.xk72.net.LocationMatcher;
import com.xk72.net.ProxyHost;
import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectionGuard;
import com.xk72.proxy.relay.ClientConnection;
import com.renleto.util.BackgroundTasks;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Http2ProxyHandler {
  /**
   * Set by the first newStream call, so only that stream's connection gets true for its
   * first-stream argument.
   */
  private final AtomicBoolean firstStreamOpened = new AtomicBoolean(false);
  private final ClientConnection channel;
  private final ProxyEvent proxyEvent;
  /**
   * Package-visible so that both frame readers can mark it in use and release it.
   */
  final com.xk72.proxy.http.ConnectionGuard frameWriter;
  private final ProxyConnection localConnection;
  private final ConnectRemoteConnection remoteConnection;
  private final Http2EndPoint serverEndPoint;
  private final Http2EndPoint clientEndPoint;

  /**
   * Live streams: the frame readers return null when it is empty and their guard check passes, and
   * runConnection closes it at the end.
   */
  final StreamTable streamRegistry;

  /**
   * Passed to the server-side output streams: clientOutputBuffer to those of regular streams,
   * serverOutputBuffer to pushed ones.
   */
  private final StreamIdSet clientOutputBuffer = new StreamIdSet();
  private final StreamIdSet serverOutputBuffer = new StreamIdSet();

  /**
   * Reason text when push promises are disabled for this event, or null. A non-null value makes
   * the client-side handler's first argument true.
   */
  private final String pushPromiseDisabledValue;

  private static String DISABLE_PUSH_PROMISE_ATTRIBUTE = "Http2ProxyHandler.disablePushPromise";

  /**
   * Stores reason on the event only when the event's location matches one of hosts; the
   * constructor reads it back later.
   */
  public static void disablePushPromiseFor(ProxyEvent event, Collection<? extends ProxyHost> hosts, String reason) {
    if (LocationMatcher.matches(event.toLocation(), hosts, true, true)) {
      event.setAttribute(DISABLE_PUSH_PROMISE_ATTRIBUTE, reason);
    }
  }

  public Http2ProxyHandler(ClientConnection channel,
                           ProxyEvent proxyEvent,
                           ConnectionGuard frameWriter,
                           ProxyConnection localConnection,
                           ConnectRemoteConnection remoteConnection) {
    this.channel = channel;
    this.proxyEvent = proxyEvent;
    this.frameWriter = frameWriter;
    this.localConnection = localConnection;
    this.remoteConnection = remoteConnection;

    // Read only once, so setting the attribute after construction does not affect this handler.
    Object disablePushPromiseAttribute = this.proxyEvent.getAttribute(DISABLE_PUSH_PROMISE_ATTRIBUTE);
    this.pushPromiseDisabledValue = disablePushPromiseAttribute == null ? null : String.valueOf(disablePushPromiseAttribute);

    // Both end points are named after the remote connection's description. The client end point
    // reads from the local source and writes to the local target; the server end point reads from
    // the remote endpoint and writes to its stream.
    String clientId = this.remoteConnection.describe();
    this.clientEndPoint = new Http2EndPoint(Http2EndPoint.EndPointType.CLIENT, clientId, this.localConnection.getSource(), this.localConnection.getTarget());
    this.serverEndPoint = new Http2EndPoint(Http2EndPoint.EndPointType.SERVER, clientId, this.remoteConnection.getEndpoint(), this.remoteConnection.getStream());
    this.streamRegistry = new StreamTable();
  }

  public final void runConnection() throws IOException {
    // Must come before the frame handlers start, so that the preface bytes are not read as frames.
    sendConnectionPreface();

    // Each stream is recorded as a transaction of its own, so the CONNECT is withdrawn, as it is
    // for an HTTP/1 tunnel once its first request arrives.
    channel.fireCancelTransaction(proxyEvent);

    // Each handler gets its own end point first and the opposite one second, plus a stream factory
    // and a frame source. Only the client side receives the push-disabled flag.
    FrameHandler clientNetwork = new FrameHandler(pushPromiseDisabledValue != null, clientEndPoint, serverEndPoint, new Http2StreamRegistry(this), new TrackedFrameReader(this));
    FrameHandler serverNetwork = new FrameHandler(false, serverEndPoint, clientEndPoint, new HandlerStreamProvider(this), new FrameReader(this));

    // The server task's future is not kept, so this method waits only for the client side to
    // finish.
    Future clientFuture = BackgroundTasks.submit(clientNetwork);
    BackgroundTasks.submit(serverNetwork);

    try {
      // Interruption is swallowed too, so the method still goes on to close streams and report
      // failures.
      clientFuture.get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
      // ignore: we check exceptions later
    }
    try {
      // Reached whether the client side ended normally or with an error; an interrupt here is also
      // ignored.
      streamRegistry.closeAll();
    } catch (InterruptedException e) {
    }
    // A client-side failure takes precedence; a server-side failure is thrown only when the client
    // side had none.
    if (clientNetwork.getFailure() != null) {
      throw clientNetwork.getFailure();
    } else if (serverNetwork.getFailure() != null) {
      throw serverNetwork.getFailure();
    }
  }

  // Creates the client and server halves of a new stream
  public final StreamSession newStream(int streamId) {
    // The input and output streams are paired crosswise: the client output stream is given
    // serverStream and the server output stream is given clientStream.
    Http2InputStream clientStream = new Http2InputStream(this.channel, streamId, this.clientEndPoint);
    Http2InputStream serverStream = new Http2InputStream(this.channel, streamId, this.serverEndPoint);
    Http2OutputStream clientOutputStream = new Http2OutputStream(null, streamId, serverStream, this.clientEndPoint);
    Http2OutputStream serverOutputStream = new Http2OutputStream(this.clientOutputBuffer, streamId, clientStream, this.serverEndPoint);
    // getAndSet is atomic, so exactly one stream gets true even if streams are created
    // concurrently; push streams always pass false.
    return new StreamSession(this.remoteConnection.describe(), this.streamRegistry, channel, streamId,
        new Http11SocketWrapper(this.localConnection, clientStream, clientOutputStream),
        new Http2StreamConnection(
            this.remoteConnection,
            proxyEvent,
            !firstStreamOpened.getAndSet(true),
            serverStream,
            serverOutputStream,
            new HandlerEventListener(this)
        ));
  }

  /**
   * Both input streams use the server end point. The server output is a PushPromiseStream whose
   * first frame is PUSH_PROMISE on the originating streamId, while the session and the client
   * output carry promisedStreamId.
   */
  public final StreamSession newPushStream(int streamId, int promisedStreamId) {
    Http2InputStream clientStream = new Http2InputStream(this.channel, streamId, this.serverEndPoint);
    Http2InputStream serverStream = new Http2InputStream(this.channel, promisedStreamId, this.serverEndPoint);
    Http2OutputStream clientOutputStream = new Http2OutputStream(null, promisedStreamId, serverStream, this.clientEndPoint);
    Http2OutputStream serverOutputStream = new PushPromiseStream(this.serverOutputBuffer, promisedStreamId, streamId,
        clientStream, this.serverEndPoint, serverStream, this.clientEndPoint);
    return new StreamSession(this.remoteConnection.describe(), this.streamRegistry, channel, promisedStreamId,
        new Http11SocketWrapper(this.localConnection, clientStream, clientOutputStream),
        new Http2StreamConnection(
            this.remoteConnection,
            proxyEvent,
            false,
            serverStream,
            serverOutputStream,
            new HandlerEventListener(this)
        ));
  }

  /**
   * Copies the disable reason onto the given event as a connection attribute, but only when push
   * promises were disabled here.
   */
  protected final void markPushPromiseDisabled(ProxyEvent event) {
    if (this.pushPromiseDisabledValue != null) {
      event.setConnectionAttribute("Push Promise Disabled", this.pushPromiseDisabledValue);
    }
  }

  /**
   * Forwards the client's 24 preface bytes to the server unchanged, without checking their
   * content.
   */
  private void sendConnectionPreface() throws IOException {
    byte[] b = new byte[24];

    localConnection.getSource().readFully(b, 0, 24);
    remoteConnection.getStream().write(b, 0, 24);
  }

  /**
   * Monitor methods (synchronized with wait and notifyAll) coordinate the threads that read frames
   * for this side and the threads that write to it.
   */
  public static class Http2EndPoint {
    /** Which side of the proxied connection an end point faces. */
    public enum EndPointType {
      CLIENT,
      SERVER
    }

    private final EndPointType endPointType;
    private final String name;

    final com.xk72.proxy.io.ConnectionInput frameInput;
    private final com.xk72.proxy.io.HttpRequestWriter frameOutput;

    final HeaderDecoder headerTable = new HeaderDecoder();
    private final HeaderBlockEncoder headerEncoder = new HeaderBlockEncoder();
    /**
     * Indexed by setting id minus one, starting at the HTTP/2 defaults, with -1 for the two
     * settings that have no limit by default. applySettings fills appliedSettings and
     * applyPeerSettings fills receivedSettings.
     */
    private final int[] appliedSettings = {4096, 1, -1, 65535, 16384, -1};
    private final int[] receivedSettings = {4096, 1, -1, 65535, 16384, -1};
    /**
     * maxFrameSize and peerWindowSize are read by unsynchronized getters, so these counters are
     * volatile.
     */
    private volatile int maxFrameSize = DEFAULT_MAX_FRAME_SIZE;
    private volatile int initialWindowSize = DEFAULT_WINDOW_SIZE;
    private volatile int peerWindowSize = DEFAULT_WINDOW_SIZE;
    /**
     * Last limit given to setConnectionWindowSize; claimWindow passes it again when the pending
     * total reaches 65535.
     */
    private int connectionWindowLimit = 0;
    /**
     * Bytes added by claimWindow that have not yet gone out in a stream-0 WINDOW_UPDATE.
     */
    private int pendingWindowUpdate = 0;
    /**
     * Raised by allocateWindow grants and lowered by adjustPendingWindow; availableWindow allows
     * 65535 minus this.
     */
    private int connectionWindow = 0;
    /**
     * Reusable serialized WINDOW_UPDATE frame with a 4-byte payload. sendWindowUpdate patches the
     * stream id at offset 5 and the increment at offset 9.
     */
    private byte[] windowUpdateBuffer =
        new Frame(Frame.Type.WINDOW_UPDATE, (byte) 0, 0, new byte[4], 0, 4).getBytes();
    /**
     * Set by the first SETTINGS frame passed to sendFrame; awaitSettingsAck blocks until then or
     * until cancel.
     */
    private boolean settingsAcked = false;
    private boolean cancelled = false;
    private volatile int lastPeerStreamId = -1;
    private volatile int lastStreamId = -1;

    public Http2EndPoint(EndPointType endPointType,
                                           String name,
                                           com.xk72.proxy.io.ConnectionInput frameInput,
                                           com.xk72.proxy.io.HttpRequestWriter frameOutput) {
      this.endPointType = endPointType;
      this.name = name;
      this.frameInput = frameInput;
      this.frameOutput = frameOutput;
    }

    public final EndPointType getEndPointType() {
      return endPointType;
    }

    private String getName() {
      return name;
    }

    public final void setLastPeerStreamId(int lastStreamId) {
      this.lastPeerStreamId = lastStreamId;
    }

    public final int getLastPeerStreamId() {
      return this.lastPeerStreamId;
    }

    public final void setLastStreamId(int lastStreamId) {
      this.lastStreamId = lastStreamId;
    }

    public final int getLastStreamId() {
      return this.lastStreamId;
    }

    public final com.xk72.proxy.io.ConnectionInput getFrameInput() {
      return frameInput;
    }

    public final com.xk72.proxy.io.HttpRequestWriter getFrameOutput() {
      return frameOutput;
    }

    public final HeaderBlockEncoder getHeaderEncoder() {
      return headerEncoder;
    }

    public final int getMaxFrameSize() {
      return maxFrameSize;
    }

    private void setMaxFrameSize(int maxFrameSize) {
      this.maxFrameSize = maxFrameSize;
    }

    private void setPeerWindowSize(int windowSize) {
      this.peerWindowSize = windowSize;
    }

    /**
     * Wakes waiters only on the first change from false to true.
     */
    private synchronized void signalSettingsAck() {
      if (!settingsAcked) {
        settingsAcked = true;
        notifyAll();
      }
    }

    /**
     * Loops to absorb spurious wakeups. It also returns after cancel, so callers can't assume
     * settings were sent.
     */
    public final synchronized void awaitSettingsAck() throws InterruptedException {
      while (!settingsAcked && !cancelled) {
        wait();
      }
    }

    /**
     * Skips the 9-byte frame header, then reads 6-byte entries (2-byte id, 4-byte value) and
     * ignores a trailing partial entry. Bytes 00 04 00 00 FF FF set id 4 to 65535, stored at
     * receivedSettings[3] and used as the peer window. Id 0 throws, and ids above 6 are only
     * skipped.
     */
    public final void applyPeerSettings(Frame frame) {
      byte[] payload = frame.getBytes();
      int offset = 9;
      while (offset + 6 <= payload.length) {
        int id = ((payload[offset++] & 0xFF) << 8) + (payload[offset++] & 0xFF);
        int v = Frame.readInt(payload, offset);
        offset += 4;
        if (id == 0) {
          throw new IllegalStateException("Illegal settings id " + id);
        }
        if (id <= 6) {
          receivedSettings[id - 1] = v;
        }
        if (id == 1) {
          headerTable.setMaxTableSize(v);
        }
        if (id == 4) {
          setPeerWindowSize(v);
        }
      }
    }

    /**
     * Same entry layout as applyPeerSettings, but it fills appliedSettings and sets the encoder
     * table size (id 1), the initial stream window (id 4, which wakes window waiters) and the max
     * frame size (id 5).
     */
    public final void applySettings(Frame frame) {
      byte[] payload = frame.getBytes();
      int offset = 9;
      while (offset + 6 <= payload.length) {
        int id = ((payload[offset++] & 0xFF) << 8) + (payload[offset++] & 0xFF);
        int v = Frame.readInt(payload, offset);
        offset += 4;
        if (id == 0) {
          throw new IllegalStateException("Illegal settings id " + id);
        }
        if (id <= 6) {
          appliedSettings[id - 1] = v;
        }
        if (id == 1) {
          headerEncoder.setMaxTableSize(v);
        }
        if (id == 4) {
          setInitialWindowSize(v);
        }
        if (id == 5) {
          setMaxFrameSize(v);
        }
      }
    }

    /**
     * Both getters return the live arrays, so callers see later updates and can change the values.
     */
    public final int[] getReceivedSettings() {
      return receivedSettings;
    }

    public final int[] getAppliedSettings() {
      return appliedSettings;
    }

    private static final int DEFAULT_MAX_FRAME_SIZE = 16384;
    private static final int DEFAULT_WINDOW_SIZE = 65535;
    private static final int MAX_WINDOW_SIZE = 65535;

    //
    // Things that span streams
    //

    public final synchronized void setConnectionWindowSize(int windowSize) {
      // Sizes above 65535 are rejected. When the pending total exceeds the limit, only the excess
      // goes out on stream 0: pending 70000 with limit 65535 sends 4465 and leaves 65535 pending.
      if (windowSize > MAX_WINDOW_SIZE) throw new IllegalStateException("Bad flow control window size " + (MAX_WINDOW_SIZE - windowSize));
      this.connectionWindowLimit = windowSize;
      int toBeIncremented;
      if ((toBeIncremented = pendingWindowUpdate - windowSize) > 0) {
        sendWindowUpdate(0, toBeIncremented, true);
        pendingWindowUpdate = pendingWindowUpdate - toBeIncremented;
      }
    }

    /**
     * Adds peerBufferSize to the connection-level pending total and flushes through
     * setConnectionWindowSize once it reaches 65535. For outgoing, it sends a stream update and
     * returns 0 when less than a quarter of peerWindowSize (at most 65535) would stay free. With a
     * peer window of 65535 and 40000 + 10000 = 50000: 50000 + 16383 > 65535, so 50000 is sent and
     * 0 returned.
     */
    public final int claimWindow(int streamId, int peerBufferSize, int pendingConsumption, boolean outgoing) {
      synchronized (this) {
        pendingWindowUpdate = pendingWindowUpdate + peerBufferSize;

        if (pendingWindowUpdate >= MAX_WINDOW_SIZE) {
          setConnectionWindowSize(connectionWindowLimit);
        }
      }
      int newPeerConsumption = pendingConsumption + peerBufferSize;
      if (outgoing) {
        if (newPeerConsumption + Math.min(MAX_WINDOW_SIZE, peerWindowSize / 4) > peerWindowSize) {
          sendWindowUpdate(streamId, newPeerConsumption, true);
          return 0;
        }
      }
      return newPeerConsumption;
    }

    public final int getPeerWindowSize() {
      return peerWindowSize;
    }

    /**
     * Sends peerBufferSize as a window update on streamId and returns pendingUnconsumedBytes
     * reduced by it; if the subtraction wraps, the result is pinned to -Integer.MAX_VALUE.
     */
    public final int reserveWindow(int streamId, int peerBufferSize, int pendingUnconsumedBytes, boolean outgoing) {
      int newPeerConsumption;
      if ((newPeerConsumption = pendingUnconsumedBytes - peerBufferSize) > pendingUnconsumedBytes) {
        sendWindowUpdate(streamId, Integer.MAX_VALUE + pendingUnconsumedBytes, outgoing);
        newPeerConsumption = -Integer.MAX_VALUE;
      } else {
        sendWindowUpdate(streamId, peerBufferSize, outgoing);
      }
      return newPeerConsumption;
    }

    private void sendWindowUpdate(int streamId, int sizeIncrement, boolean outgoing) {
      try {
        // The peer's first frame must be SETTINGS, so no update goes out before it.
        awaitSettingsAck();
      } catch (InterruptedException e) {
        // Restores the interrupt flag and drops this update rather than throwing.
        Thread.currentThread().interrupt();
        return;
      }
      // The lock on the shared buffer stops concurrent updates from mixing one call's stream id
      // with another's increment.
      synchronized (windowUpdateBuffer) {
        Frame.writeInt(windowUpdateBuffer, 5, streamId);
        Frame.writeInt(windowUpdateBuffer, 9, sizeIncrement);
        Frame frame = new Frame(windowUpdateBuffer);
        if (outgoing) {
          sendFrame(frame);
        } else {
          Frame.write(this, frame);
        }
      }
    }

    /**
     * Sending the first SETTINGS frame releases threads in awaitSettingsAck, including any window
     * updates waiting to go out.
     */
    public final void sendFrame(Frame frame) {
      Frame.write(this, frame);
      if (frame.getType() == Frame.Type.SETTINGS) {
        signalSettingsAck();
      }
    }

    /**
     * notifyAll makes blocked allocateWindow calls recheck against the new stream window.
     */
    private synchronized void setInitialWindowSize(int newInitialWindowSize) {
      initialWindowSize = newInitialWindowSize;
      notifyAll();
    }

    /**
     * Throws if the subtraction wraps upward. Waiters are notified even for a zero decrement, so
     * blocked allocateWindow calls recheck.
     */
    public final synchronized int adjustPendingWindow(int windowDecrement) {
      if (windowDecrement != 0) {
        int newConnectionWindow;
        if ((newConnectionWindow = connectionWindow - windowDecrement) > connectionWindow) {
          throw new IllegalStateException();
        }
        connectionWindow = newConnectionWindow;
      }
      notifyAll();
      return connectionWindow;
    }

    @Override
    public String toString() {
      return name + " " + endPointType;
    }

    /**
     * Grants up to maxSize bytes, bounded by the connection and stream windows, and adds the grant
     * to connectionWindow. Blocking calls recheck at least every second and throw once more than
     * 2999 ms pass with nothing available; non-blocking calls grant all of maxSize or nothing. For
     * maxSize 16384 with connectionWindow 60000: a blocking call gets min(16384, 5535, stream
     * room) = at most 5535, and a non-blocking call gets 0.
     */
    public synchronized int allocateWindow(int maxSize,
                                           Http2OutputStream stream,
                                           boolean block) throws IOException {
      int check = availableWindow(maxSize, stream);
      if (block) {
        long m = System.currentTimeMillis();
        while (check <= 0) {
          if (System.currentTimeMillis() - m > stallTimeoutMillis) {
            throw new IOException("Stream " + stream.getStreamId() + " not progressing.");
          }
          try {
            wait(1000);
          } catch (InterruptedException e) {
            throw new InterruptedIOException();
          }
          check = availableWindow(maxSize, stream);
        }
      } else {
        if (check < maxSize) {
          check = 0;
        }
      }
      connectionWindow = connectionWindow + check;
      return check;
    }

    private static int stallTimeoutMillis = 3000 - 1;

    /**
     * Throws once cancelled, so a blocked allocateWindow stops waiting. With initialWindowSize
     * 65535 and a stream getWindow() of 65000, the stream room is 535.
     */
    private int availableWindow(int maxSize, Http2OutputStream stream) throws InterruptedIOException {
      if (cancelled) {
        throw new InterruptedIOException();
      }
      int available;
      if ((available = MAX_WINDOW_SIZE - connectionWindow) < 0) {
        if (connectionWindow < 0) {
          // the subtraction overflowed: treat the window as unlimited
          available = Integer.MAX_VALUE;
        }
      }
      int effectiveStreamWindow;
      int streamUnconsumed = stream.getWindow();
      if ((effectiveStreamWindow = initialWindowSize - streamUnconsumed) < 0) {
        if (streamUnconsumed < 0) {
          // the subtraction overflowed: treat the window as unlimited
          effectiveStreamWindow = Integer.MAX_VALUE;
        }
      }
      return minOfThree(maxSize, available, effectiveStreamWindow);
    }

    private static int minOfThree(int a, int b, int c) {
      return Math.min(Math.min(a, b), c);
    }

    /**
     * Wakes all waiters: awaitSettingsAck then returns and allocateWindow throws
     * InterruptedIOException.
     */
    public final synchronized void cancel() {
      cancelled = true;
      notifyAll();
    }
  }
}
