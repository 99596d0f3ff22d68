package com.xk72.charles.repeat;

import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.charles.CharlesContext;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.http.ProxySettings;
import com.xk72.proxy.relay.ProxyChain;
import com.xk72.proxy.relay.ProxyChainBuilder;
import com.xk72.proxy.ssl.SslConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The connection pool of one repeat run: remote connections are leased for one request each
 * (acquire) and handed back (release); kept-alive ones are reused by later requests to the same
 * target. Events are fired on a proxy chain that never listens, to the listeners of the proxy
 * manager.
 */
public final class RepeatContext {
    private final ProxyChain proxyChain = new ProxyChainBuilder();
    private final boolean single;
    /**
     * Every read and write of idle is done inside synchronized(idle).
     */
    private final List<HttpRemoteConnection> idle = new ArrayList<HttpRemoteConnection>();
    /**
     * The key holds protocol, host and port, so http and https to the same host never share a
     * session.
     */
    private final Map<String, RepeatHttp2Session> http2Sessions = new HashMap<String, RepeatHttp2Session>();

    /**
     * @param single the events of this run are tagged to be selected when recorded
     */
    public RepeatContext(boolean single) {
        this.single = single;
        // the events reach the proxy's listeners and are recorded like those of the proxy servers
        CharlesContext context = CharlesContext.getInstance();
        // Without a context or proxy manager the chain is not registered, and the events of this
        // run reach no listener.
        if (context != null && context.getProxyManager() != null) {
            context.getProxyManager().initServer(proxyChain);
        }
    }

    public ProxyChain getProxyChain() {
        return proxyChain;
    }

    public boolean isSingle() {
        return single;
    }

    /**
     * Leases a connection for the event: an idle kept-alive one to the same target, or a new one
     * opened for it.
     */
    public FileCopier acquire(ProxyEvent event) throws ProxyException, IOException {
        boolean secure = "https".equals(event.getProtocol());
        HttpRemoteConnection connection = null;
        synchronized (idle) {
            for (Iterator<HttpRemoteConnection> it = idle.iterator(); it.hasNext(); ) {
                HttpRemoteConnection candidate = it.next();
                // Closed or broken idle connections are closed and dropped during the scan,
                // whether or not a match is found.
                if (!candidate.isAvailable()) {
                    it.remove();
                    closeQuietly(candidate);
                } else if (candidate.isSecure() == secure && !candidate.needsNewConnection(event)) {
                    it.remove();
                    connection = candidate;
                    break;
                }
            }
        }
        if (connection != null) {
            // Tells the recorded event that it ran on a reused connection.
            event.setKeptAlive(true);
            connection.recordStreamDetails(event);
        } else {
            connection = secure ? new SslConnection(proxyChain, event) : new HttpRemoteConnection(proxyChain);
            connection.processEvent(event);
            if (connection instanceof ConnectRemoteConnection) {
                ((ConnectRemoteConnection) connection).bindChannel(event, new ProxySettings());
            }
        }
        // The lease must be passed to release afterwards; otherwise the connection is neither
        // pooled nor closed.
        return new FileCopier(this, connection);
    }

    /**
     * The HTTP/2 session to the event's target, shared by all its requests: an open one, or a new
     * connection that must agree on HTTP/2 (by ALPN over TLS, else by prior knowledge).
     */
    public RepeatHttp2Session http2Connection(ProxyEvent event) throws ProxyException, IOException {
        String key = event.getProtocol() + "://" + event.getHost() + ":" + event.getPortOrDefault();
        // The whole lookup and connect runs under this lock, so concurrent requests to one target
        // wait and then share one session.
        synchronized (http2Sessions) {
            RepeatHttp2Session session = http2Sessions.get(key);
            if (session != null && session.isOpen()) {
                event.setKeptAlive(true);
                return session;
            }
            boolean secure = "https".equals(event.getProtocol());
            HttpRemoteConnection connection = secure ? new SslConnection(proxyChain, event) : new HttpRemoteConnection(proxyChain);
            connection.processEvent(event);
            if (connection instanceof ConnectRemoteConnection) {
                ProxySettings settings = new ProxySettings();
                // Only h2 is offered during the TLS handshake, so a server that accepts it must
                // speak HTTP/2.
                settings.setHostNames(Collections.singletonList("h2"));
                ((ConnectRemoteConnection) connection).bindChannel(event, settings);
                // Plain http has no negotiation, so HTTP/2 is assumed; only TLS connections are
                // checked.
                if (secure && !"h2".equals(settings.getProtocol())) {
                    closeQuietly(connection);
                    // Closed before throwing and never stored, so the next request tries afresh.
                    throw new ProxyException("The server did not agree to HTTP/2");
                }
            }
            session = new RepeatHttp2Session(connection, event);
            http2Sessions.put(key, session);
            return session;
        }
    }

    /**
     * Hands a leased connection back: kept for reuse when the request allowed keep-alive and it is
     * still open, else closed.
     */
    public static void release(FileCopier lease, boolean keepAlive) {
        HttpRemoteConnection connection = lease.getEndPoint();
        RepeatContext pool = lease.getRequest();
        // A connection that is no longer available is closed even when keep-alive was allowed.
        if (keepAlive && connection.isAvailable()) {
            synchronized (pool.idle) {
                pool.idle.add(connection);
            }
        } else {
            closeQuietly(connection);
        }
    }

    /**
     * Closes every idle connection and HTTP/2 session.
     */
    public void close() {
        synchronized (idle) {
            for (HttpRemoteConnection connection : idle) {
                closeQuietly(connection);
            }
            idle.clear();
        }
        synchronized (http2Sessions) {
            for (RepeatHttp2Session session : http2Sessions.values()) {
                // Each close has its own try, so one failure does not leave the rest open.
                try {
                    session.close();
                } catch (IOException ignored) {
                }
            }
            http2Sessions.clear();
        }
    }

    private static void closeQuietly(HttpRemoteConnection connection) {
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }
}
