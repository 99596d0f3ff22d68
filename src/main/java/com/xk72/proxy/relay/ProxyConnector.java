/*
 * Base for outgoing connection routing and listener events. connect first decides whether to
 * tunnel through a configured SOCKS proxy. If not, it defers to createConnection, which subclasses
 * override to add throttling. The external-proxy settings come from setProxyConfig. The fire
 * methods stamp a status on the event and pass it to each registered ProxyListener in the order
 * they were added.
 */
package com.xk72.proxy.relay;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.app.proxy.AccessFilter;
import com.app.proxy.AddressConnector;
import com.app.proxy.AuthInfoProvider;
import com.app.proxy.ProxyAuthInfo;
import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyEventStatus;
import com.app.proxy.ProxyException;
import com.app.proxy.ProxyListener;
import com.app.proxy.SSLRootCertificateListener;
import com.xk72.proxy.socks.SocksClient;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class ProxyConnector implements AuthInfoProvider, ProxyAware {
  protected AccessFilter accessFilter;
  private SSLRootCertificateListener proxyConfig;
  private transient ArrayList<ProxyListener> listeners = new ArrayList<>();
  private static final Pattern LOCALHOST_PATTERN = Pattern.compile("^(localhost\\.?|127\\.0\\.0\\.[0-9]+)$", 2);

  public ProxyConnector() {
  }

  @Override
  public void dispose() {
  }

  @Override
  protected void finalize() throws Throwable {
    // Disposal also runs when the object is finalised, so subclasses' dispose must tolerate being
    // called on that path as well.
    this.dispose();
    super.finalize();
  }

  @Override
  public final boolean useExternalProxy(String host, String targetProtocol) {
    if (this.proxyConfig != null) {
      ProxyAuthInfo info = this.proxyConfig.getProxy(targetProtocol);
      if (info != null && info.isActive()) {
        if (this.proxyConfig.isBypassLocalhost() && LOCALHOST_PATTERN.matcher(host).matches()) {
          return false;
        }

        if (this.proxyConfig.getBypassHosts() != null) {
          if (LocationMatcher.matches(new Location(targetProtocol, host), this.proxyConfig.getBypassHosts())) {
            return false;
          }

          return true;
        }

        return true;
      }

      return false;
    }

    return false;
  }

  public final AddressConnector connect(String targetProtocol, InetAddress destAddress, String destHost, int destPort) {
    // Loopback destinations never go through SOCKS. An unresolved destination with a null address
    // may still be sent through it.
    if (destAddress == null || !destAddress.isLoopbackAddress()) {
      if (this.useExternalProxy(destHost, "socks")) {
        // Non-null here, because useExternalProxy returned true, and that requires both a config
        // and an active SOCKS entry.
        ProxyAuthInfo socksAuth = this.proxyConfig.getProxy("socks");
        SocksClient socksClient = new ProxyChainSocket(this, socksAuth.getInetAddress(), socksAuth.getPort());
        if (socksAuth.isRequiresAuthentication()) {
          socksClient.setUsername(socksAuth.getUsername());
          socksClient.setPassword(socksAuth.getPassword());
        }

        // ProxyChainSocket receives this connector, so the hop to the SOCKS server itself is
        // opened through this class's routing.
        return socksClient.connect(targetProtocol, destAddress, destHost, destPort);
      }
    }

    // Dispatches to the subclass override, which is where throttling is chosen.
    return this.createConnection(targetProtocol, destAddress, destHost, destPort);
  }

  /**
   * setProxyConfig must have been called first. A missing or inactive proxy for the protocol
   * becomes an IOException that names the protocol.
   */
  public final AddressConnector connectToExternal(String protocol, String host, int port) throws IOException {
    ProxyAuthInfo protAuth;
    if ((protAuth = this.proxyConfig.getProxy(protocol)) != null && protAuth.isActive()) {
      return this.connectVia(protocol, host, port, protAuth);
    } else {
      throw new IOException("Attempted to connect to external proxy for protocol \"" + protocol + "\" but no external proxy configured");
    }
  }

  /**
   * Opens the socket to the external proxy, not to the target. host and port are left unused here,
   * but the throttling override decides from them.
   */
  protected AddressConnector connectVia(String protocol, String host, int port, ProxyAuthInfo provider) {
    return this.createConnection(protocol, provider.getInetAddress(), provider.getHost(), provider.getPort());
  }

  /**
   * Default direct connection; the host name is not used, only the address and port.
   */
  protected AddressConnector createConnection(String protocol, InetAddress destAddress, String destHost, int destPort) {
    return new AddressConnector(destAddress, destPort);
  }

  @Override
  public final ProxyAuthInfo getExternalProxy(String protocol) {
    return this.proxyConfig.getProxy(protocol);
  }

  @Override
  public final void setProxyConfig(SSLRootCertificateListener proxyConfig) {
    this.proxyConfig = proxyConfig;
  }

  @Override
  public final AccessFilter getAccessFilter() {
    return this.accessFilter;
  }

  @Override
  public final void setAccessFilter(AccessFilter accessFilter) {
    this.accessFilter = accessFilter;
  }

  @Override
  public final synchronized void addProxyListener(ProxyListener listener) {
    // Duplicates are allowed; a listener added twice receives each event twice.
    this.listeners.add(listener);
  }

  @Override
  public final synchronized void removeProxyListener(ProxyListener listener) {
    this.listeners.remove(listener);
  }

  @Override
  public final void fireTransactionConnect(ProxyEvent event) {
    // The status is set before any listener runs, so every listener sees the same status for this
    // event.
    event.setStatus(ProxyEventStatus.BEFORE);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).transactionConnect(event);
    }

  }

  @Override
  public final void fireReceivedRequestAddress(ProxyEvent e) {
    e.setStatus(ProxyEventStatus.RECEIVED_REQUEST_FIRST_LINE);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivedRequestAddress(e);
    }

  }

  @Override
  public final void fireReceivedRequestURL(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.RECEIVED_REQUEST_URL);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivedRequestURL(event);
    }

  }

  @Override
  public final void fireReceivedRequestHeader(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.RECEIVED_REQUEST_HEADER);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivedRequestHeader(event);
    }

  }

  @Override
  public final void fireReceivedRequest(ProxyEvent event) throws ProxyException {
    event.setStatus(ProxyEventStatus.RECEIVED_REQUEST_BODY);

    // A ProxyException from one listener propagates at once, and the listeners after it are not
    // called.
    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivedRequest(event);
    }

  }

  @Override
  public final void fireReceivingRequestBody(ProxyEvent event, byte[] data, int bytes) throws ProxyException {
    event.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivingRequestBody(event, data, bytes);
    }

  }

  @Override
  public final void fireReceivedResponseHeader(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.RECEIVED_RESPONSE_HEADER);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivedResponseHeader(event);
    }

  }

  @Override
  public final void fireReceivingResponseBody(ProxyEvent event, byte[] data, int bytes) throws ProxyException {
    event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivingResponseBody(event, data, bytes);
    }

  }

  @Override
  public final void fireReceivedResponse(ProxyEvent event) throws ProxyException {
    event.setStatus(ProxyEventStatus.RECEIVED_RESPONSE_BODY);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivedResponse(event);
    }

  }

  @Override
  public final void fireWebSocketEstablished(ProxyEvent e) {
    // Shares the request-body status with the request WebSocket message events.
    e.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).webSocketEstablished(e);
    }

  }

  @Override
  public final void fireReceivingRequestWebSocketMessage(ProxyEvent e, WebSocketMessage msg) throws ProxyException {
    e.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivingRequestWebSocketMessage(e, msg);
    }

  }

  @Override
  public final void fireReceivingResponseWebSocketMessage(ProxyEvent e, WebSocketMessage msg) throws ProxyException {
    e.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).receivingResponseWebSocketMessage(e, msg);
    }

  }

  @Override
  public final void fireRequestWebSocketMessageParsingAborted(ProxyEvent e) throws ProxyException {
    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).requestWebSocketMessageParsingAborted(e);
    }

  }

  @Override
  public final void fireResponseWebSocketMessageParsingAborted(ProxyEvent e) throws ProxyException {
    e.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).responseWebSocketMessageParsingAborted(e);
    }

  }

  @Override
  public final void fireTransactionComplete(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.COMPLETE);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).transactionComplete(event);
    }

  }

  @Override
  public final void fireTransactionException(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.EXCEPTION);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).transactionException(event);
    }

  }

  @Override
  public final void fireTransactionBlocked(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.BLOCKED);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).transactionBlocked(event);
    }

  }

  @Override
  public final void fireCancelTransaction(ProxyEvent event) {
    // Cancellation carries the same EXCEPTION status as fireTransactionException but goes to
    // cancelTransaction.
    event.setStatus(ProxyEventStatus.EXCEPTION);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).cancelTransaction(event);
    }

  }

  @Override
  public final void fireResolvingRemote(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.RESOLVING);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).resolvingRemote(event);
    }

  }

  @Override
  public final void fireConnectingToRemote(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.CONNECTING);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).connectingToRemote(event);
    }

  }

  @Override
  public final void fireConnectedToRemote(ProxyEvent event) {
    event.setStatus(ProxyEventStatus.CONNECTED);

    for (int i = 0; i < this.listeners.size(); ++i) {
      (this.listeners.get(i)).connectedToRemote(event);
    }

  }
}
