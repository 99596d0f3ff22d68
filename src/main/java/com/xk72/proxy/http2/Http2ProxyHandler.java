package com.xk72.proxy.http2;

import com.xk72.net.LocationMatcher;
import com.xk72.net.ProxyHost;
import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectionGuard;
import com.xk72.proxy.relay.ClientConnection;
import com.xk72.util.BackgroundTasks;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Relays one HTTP/2 connection between a local client and a remote server, forwarding frames in
 * both directions on background tasks and creating paired stream ends per stream id.
 */
public final class Http2ProxyHandler {
  private final AtomicBoolean firstStreamOpened = new AtomicBoolean(false);
  private final ClientConnection channel;
  private final ProxyEvent proxyEvent;
  final com.xk72.proxy.http.ConnectionGuard frameWriter;
  private final ProxyConnection localConnection;
  private final ConnectRemoteConnection remoteConnection;
  private final Http2ProxyHandler$Http2EndPoint serverEndPoint;
  private final Http2ProxyHandler$Http2EndPoint clientEndPoint;

  final StreamTable streamRegistry;

  private final OutputBuffer clientOutputBuffer = new OutputBuffer();
  private final OutputBuffer serverOutputBuffer = new OutputBuffer();

  private final String pushPromiseDisabledValue;

  /**
   * Event attribute key; a non-null value on the event turns off push promises for this
   * connection, and its string form is reported as the reason.
   */
  private static String DISABLE_PUSH_PROMISE_ATTRIBUTE = "Http2ProxyHandler.disablePushPromise";

  /**
   * Only events whose location matches one of the hosts get the attribute; the last matching
   * call's reason wins.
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

    // Read once at construction, so setting the attribute after this point has no effect on this
    // handler.
    Object disablePushPromiseAttribute = this.proxyEvent.getAttribute(DISABLE_PUSH_PROMISE_ATTRIBUTE);
    this.pushPromiseDisabledValue = disablePushPromiseAttribute == null ? null : String.valueOf(disablePushPromiseAttribute);

    String clientId = this.remoteConnection.getName();
    // Both endpoints share the remote connection's name; the client endpoint reads from the local
    // source and writes to the local target.
    this.clientEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType.CLIENT, clientId, this.localConnection.getSource(), this.localConnection.getTarget());
    this.serverEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType.SERVER, clientId, this.remoteConnection.getInput(), this.remoteConnection.getOutput());
    this.streamRegistry = new StreamTable();
  }

  /**
   * Blocks until the client-side forwarder ends, then closes every stream and rethrows the first
   * recorded failure, client side first.
   */
  public final void runConnection() throws IOException {
    // The preface must be copied before any forwarder starts, otherwise the server-side reader
    // would see frames before the preface.
    sendConnectionPreface();

    channel.connectionEstablished(proxyEvent);

    // Only the client-side forwarder gets the push-promise flag and the tracked reader; the server
    // side always passes false.
    FrameForwarder clientNetwork = new FrameForwarder(pushPromiseDisabledValue != null, clientEndPoint, serverEndPoint, new ClientFrameHandler(this), new TrackedFrameReader(this));
    FrameForwarder serverNetwork = new FrameForwarder(false, serverEndPoint, clientEndPoint, new ServerFrameHandler(this), new FrameReader(this));

    Future clientFuture = BackgroundTasks.submit(clientNetwork);
    BackgroundTasks.submit(serverNetwork);

    try {
      // Only the client future is awaited; the server forwarder is left to end on its own once
      // streams are closed.
      clientFuture.get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
      // ignore: we check exceptions later
    }
    try {
      streamRegistry.closeAll();
    } catch (InterruptedException e) {
    }
    // Failures are taken from the forwarders rather than the future, so an interrupt or execution
    // exception above is not lost.
    if (clientNetwork.getFailure() != null) {
      throw clientNetwork.getFailure();
    } else if (serverNetwork.getFailure() != null) {
      throw serverNetwork.getFailure();
    }
  }

  // Creates the client and server halves of a new stream
  public final StreamPair newStream(int streamId) {
    Http2InputStream clientStream = new Http2InputStream(this.channel, streamId, this.clientEndPoint);
    Http2InputStream serverStream = new Http2InputStream(this.channel, streamId, this.serverEndPoint);
    Http2OutputStream clientOutputStream = new Http2OutputStream(null, streamId, serverStream, this.clientEndPoint);
    // Only the server-bound output stream is buffered; each output stream is tied to the opposite
    // side's input stream for flow control.
    Http2OutputStream serverOutputStream = new Http2OutputStream(this.clientOutputBuffer, streamId, clientStream, this.serverEndPoint);
    return new StreamPair(this.remoteConnection.getName(), this.streamRegistry, channel, streamId,
        new ClientStreamEnd(this.localConnection, clientStream, clientOutputStream),
        new ServerStreamEnd(
            this.remoteConnection,
            proxyEvent,
            !firstStreamOpened.getAndSet(true),
            serverStream,
            serverOutputStream,
            new StreamCallback(this)
        ));
  }

  /**
   * The pair is keyed by the promised stream id, while the push promise itself is written on the
   * originating stream id.
   */
  public final StreamPair newPushStream(int streamId, int promisedStreamId) {
    Http2InputStream clientStream = new Http2InputStream(this.channel, streamId, this.serverEndPoint);
    Http2InputStream serverStream = new Http2InputStream(this.channel, promisedStreamId, this.serverEndPoint);
    Http2OutputStream clientOutputStream = new Http2OutputStream(null, promisedStreamId, serverStream, this.clientEndPoint);
    Http2OutputStream serverOutputStream = new PushPromiseStream(this.serverOutputBuffer, promisedStreamId, streamId,
        clientStream, this.serverEndPoint, serverStream, this.clientEndPoint);
    return new StreamPair(this.remoteConnection.getName(), this.streamRegistry, channel, promisedStreamId,
        new ClientStreamEnd(this.localConnection, clientStream, clientOutputStream),
        new ServerStreamEnd(
            this.remoteConnection,
            proxyEvent,
            false,
            serverStream,
            serverOutputStream,
            new PushStreamCallback(this)
        ));
  }

  protected final void markPushPromiseDisabled(ProxyEvent event) {
    if (this.pushPromiseDisabledValue != null) {
      event.setConnectionAttribute("Push Promise Disabled", this.pushPromiseDisabledValue);
    }
  }

  /**
   * The HTTP/2 client connection preface is 24 bytes; it is read fully and passed through
   * unchanged.
   */
  private void sendConnectionPreface() throws IOException {
    byte[] b = new byte[24];

    localConnection.getSource().readFully(b, 0, 24);
    remoteConnection.getOutput().write(b, 0, 24);
  }
}
