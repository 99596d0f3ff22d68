/*
 * Runs the listening side of the proxy, binding a server socket and accepting clients on one
 * non-daemon thread. Each accepted socket goes to a cached thread pool as a ConnectionTask,
 * together with a fresh ConnectionState from the subclass's createHandler. The volatile
 * serverSocket and serverThread are shared between the caller's thread and the accept loop. stop
 * clears both, and the loop ends once serverThread reads null. listen can move the server to a new
 * address while the loop keeps running.
 */
package com.xk72.proxy.relay;

import com.app.proxy.AuthInfoProvider;
import com.app.proxy.ConnectionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ClientConnection extends com.xk72.proxy.throttling.ThrottleFilteredProxy implements AuthInfoProvider, Runnable {
  /**
   * Shared with ConnectionTask, which logs handler failures through it.
   */
  static final Logger LOGGER = Logger.getLogger("com.xk72.proxy.server.SocketProxyServer");
  private volatile ServerSocket serverSocket;
  private volatile Thread serverThread;
  private boolean reuseConnections;
  private boolean closeOnFinish;

  private SocketAddress bindAddress;


  /**
   * Raised and lowered by each ConnectionTask around its handling of a client.
   */
  int activeConnections = 0;

  @Override
  public final boolean isListening() {
    return this.serverSocket != null;
  }

  @Override
  public final void start(int port) throws IOException {
    if (port >= 0 && port <= 65535) {
      this.listen(new InetSocketAddress(port));
    } else {
      this.listen(new InetSocketAddress(0));
    }
  }

  /**
   * The first call binds and starts the accept thread. Later calls with a different address bind
   * the new socket before closing the old one, so a failed bind throws and leaves the current
   * socket in service. A call with the same address does nothing.
   */
  public final void listen(SocketAddress local) throws IOException {


    if (!this.isListening()) {
      this.serverSocket = bindSocket(local);
      this.bindAddress = local;
      this.serverThread = new Thread(this, this.getClass().getName());
      // Priority 5 is Thread.NORM_PRIORITY; being non-daemon, this thread keeps the JVM alive
      // while the server listens.
      this.serverThread.setPriority(5);
      this.serverThread.setDaemon(false);
      this.serverThread.start();
    } else {
      if (!local.equals(this.bindAddress)) {
        ServerSocket replaced = this.serverSocket;
        this.serverSocket = bindSocket(local);
        this.bindAddress = local;
        // Closing the old socket makes its pending accept throw, and the loop then picks up the
        // new serverSocket on its next pass.
        replaced.close();
      }
    }

  }

  private static ServerSocket bindSocket(SocketAddress local) throws IOException {
    ServerSocket server = new ServerSocket();
    server.bind(local);
    return server;
  }

  protected abstract ConnectionState createHandler();

  private static InputStream passThroughInput(InputStream inputStream) {
    return inputStream;
  }

  private static OutputStream passThroughOutput(OutputStream outputStream) {
    return outputStream;
  }

  /**
   * With no access filter set, every client is accepted.
   */
  protected boolean acceptClient(Socket socket) {
    return this.accessFilter != null ? this.accessFilter.isAllowed(socket.getInetAddress()) : true;
  }

  @Override
  public void run() {
    // The pool creates threads as needed and reuses idle ones, so the number of concurrent clients
    // is not capped here.
    ExecutorService connections = Executors.newCachedThreadPool(new SocketHandlerThreadFactory(this));

    try {
      ServerSocket server;
      while (this.serverThread != null) {
        // Read once per pass so that the catch block below can tell whether the socket it used has
        // since been replaced.
        server = this.serverSocket;

        try {
          final Socket socket = server.accept();
          this.handleConnection(connections, socket);
        } catch (IOException e) {
          // An accept failure caused by stop, or by listen swapping the socket, is expected and
          // stays silent; only failures on the still-current socket are logged.
          if (this.serverThread != null && server == this.serverSocket) {
            LOGGER.log(Level.WARNING, e.toString(), e);
          }
        }
      }
    } finally {
      // Tasks already running finish, but no new ones are accepted.
      connections.shutdown();
    }

  }

  private void handleConnection(ExecutorService connections, Socket socket) {
    ConnectionState state = this.createHandler();
    ConnectionTask connector = new ConnectionTask(this, socket, state);
    connections.execute(connector);
  }

  @Override
  public final void stop() throws IOException {
    // Nulling serverThread is what ends the accept loop; closing the socket then unblocks its
    // pending accept.
    if (this.serverThread != null) {
      this.serverThread.interrupt();
      this.serverThread = null;
    }

    if (this.serverSocket != null) {
      this.serverSocket.close();
      this.serverSocket = null;
    }

  }

  @Override
  public final boolean isRunning() {
    return this.serverThread != null;
  }

  public final void setLogging(boolean logging) {
    // A null level makes the logger fall back to its parent's level.
    LOGGER.setLevel(logging ? Level.FINE : null);
  }

  @Override
  public final int getPort() {
    // Only valid while listening, because serverSocket is null before listen and after stop.
    return this.serverSocket.getLocalPort();
  }

  public final boolean isReuseConnections() {
    return this.reuseConnections;
  }

  public final void setReuseConnections(boolean reuseConnections) {
    this.reuseConnections = reuseConnections;
  }

  public final boolean isCloseOnFinish() {
    return closeOnFinish;
  }

  public final void setCloseOnFinish(boolean closeOnFinish) {
    this.closeOnFinish = closeOnFinish;
  }
}
