/*
 * Holds the state of one proxied transaction as an event whose source is the ProxyAware that
 * produced it. It carries timings, headers and sizes, URL parts, client and remote endpoints,
 * status, flags and free-form attributes. An init method copies the client endpoint from the
 * accepting connection or from a previous transaction, and setters fill in the rest as the
 * transaction proceeds. The setters keep path, query and file consistent, and toString, toURL and
 * toLocation render them. clone is shallow, so a copy shares the attributes map, headers and other
 * referenced objects.
 */
package com.app.proxy;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;
import com.xk72.proxy.http.ConnectionGuard;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProxyEvent extends EventObject implements Cloneable {

    // Times
    private Date startTime;
    private Date endTime;
    private Date requestBeginTime;
    private Date requestCompleteTime;
    private Date responseBeginTime;
    /**
     * Durations are boxed Longs, so they stay null until set, which can be told apart from a
     * recorded 0.
     */
    private Long dnsDuration;
    private Long connectDuration;
    private Long sslDuration;
    private Long clientSslDuration;
    private boolean keptAlive;

    // HTTP
    private Fields requestHeader;
    private long requestSize;
    private int requestHeaderSize;
    private Fields responseHeader;
    private int responseHeaderSize;
    private long responseSize;

    // Other
    private String host;
    private String originalHost;
    /**
     * As an int field this starts at 0; only -1 counts as no port in toString and
     * getPortOrDefault.
     */
    private int port;
    private String path;
    /**
     * Derived by updateFile from path and query; setFile splits its argument back into those two.
     */
    private String file;
    private String query;
    private String method;
    private String protocol;
    private Exception exception;
    private InetAddress clientAddress;
    private InetAddress clientLocalAddress;
    private int clientPort;
    private int clientLocalPort;
    private int remotePort;
    private int remoteLocalPort;
    private String protocolVersion;
    private InetAddress remoteAddress;
    /**
     * Stays -1 until set; getPortOrDefault falls back to this value when port is -1.
     */
    private int defaultPort = -1;
    private byte[] receivingBuffer;
    private int receivingBufferLength;
    /**
     * Final and never replaced. Values are either single objects or Lists built by
     * addToListAttribute. Object.clone copies only the reference, so clones share this map.
     */
    private final Map<Object, Object> attributes = new HashMap<Object, Object>();
    private ProxyEventStatus status;
    private boolean requestBodyDecoded;
    private boolean responseBodyDecoded;
    private boolean wantResponseBodyDecoded;
    private boolean bufferResponseBody;
    private boolean bufferRequestBody;
    private boolean tunnel;
    private boolean webSocket;
    private String cipherSuite;
    private String sslProtocol;
    private String alpnProtocol;
    /**
     * Null until first set; after that it is cleared and refilled in place rather than replaced.
     */
    private Map<String, String> connectionAttributes;

    public final static String NOTES_ATTRIBUTE = "com.xk72.charles.NOTES";
    
    /**
     * Set by either init method and returned by getInterruptableChannel; null before an init call.
     */
    private ConnectionGuard handler;

    public ProxyEvent(ProxyAware transactionSource) {
        // The EventObject constructor rejects a null source with IllegalArgumentException.
        super(transactionSource);
    }

    /**
     * prevConn is the accepted client connection, so its remote side is the client and its local
     * side is the proxy's end. It must be non-null.
     */
    public void initWithClientConnection(ConnectionGuard handler, ProxyConnection prevConn) {
        this.handler = handler;
        setClientAddress(prevConn.getRemoteAddress());
        setClientPort(prevConn.getRemotePort());
        setClientLocalAddress(prevConn.getLocalAddress());
        setClientLocalPort(prevConn.getLocalPort());
    }

    /**
     * Copies the client endpoint and the default port from an earlier transaction; URL, timing and
     * remote fields are not copied.
     */
    public void initWithTransaction(ConnectionGuard handler, ProxyEvent prevTrans) {
        this.handler = handler;
        setClientAddress(prevTrans.getClientAddress());
        setClientPort(prevTrans.getClientPort());
        setClientLocalAddress(prevTrans.getClientLocalAddress());
        setClientLocalPort(prevTrans.getClientLocalPort());
        setDefaultPort(prevTrans.getDefaultPort());
    }

    public ConnectionGuard getInterruptableChannel() {
        return handler;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        if (method != null) {
            result.append(method);
            result.append(" ");
        }
        if (protocol != null) {
            result.append(protocol);
            result.append("://");
        }
        result.append(host);
        if (port != -1) {
            result.append(":");
            result.append(port);
        }
        if (file != null) {
            result.append(file);
        }
        return result.toString();
    }

    public URL toURL() throws MalformedURLException {
        // A null file is passed as an empty string, and the stored port is passed as is rather
        // than through getPortOrDefault.
        return UrlUtil.newUrl(protocol, host, port, file != null ? file : "");
    }

    public Location toLocation() {
        // Unlike toURL, this uses the default port when port is -1 and passes path and query
        // separately.
        return new Location(protocol, host, getPortOrDefault(), path, query);
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies each field by value, so referenced objects such as Dates,
            // headers and maps are shared.
            return super.clone();
        }
        catch (CloneNotSupportedException nse) {
            throw new RuntimeException("ProxyTransactionEvent could not clone itself: " + nse);
        }
    }

    /**
     * For example, port -1 with defaultPort 443 returns 443; when both are -1 the result is -1.
     */
    public int getPortOrDefault() {
        int result;
        result = getPort();
        if (result != -1) {
            return result;
        }
        return getDefaultPort();
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Only the first call that finds endTime unset takes effect, whereas setEndTime always
     * overwrites.
     */
    public void setTransactionEndIfUnset(Date t) {
        if (endTime == null) {
            endTime = t;
        }
    }

    public Date getRequestBeginTime() {
        return requestBeginTime;
    }

    public void setRequestBeginTime(Date requestBeginTime) {
        this.requestBeginTime = requestBeginTime;
    }

    public Date getRequestCompleteTime() {
        return requestCompleteTime;
    }

    public void setRequestCompleteTime(Date requestCompleteTime) {
        this.requestCompleteTime = requestCompleteTime;
    }

    public Date getResponseBeginTime() {
        return responseBeginTime;
    }

    public void setResponseBeginTime(Date responseBeginTime) {
        this.responseBeginTime = responseBeginTime;
    }

    public Fields getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Fields header) {
        requestHeader = header;
    }

    public Fields getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Fields header) {
        responseHeader = header;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String urlHost) {
        host = urlHost;
    }

    public String getOriginalHost() {
        return originalHost;
    }

    public void setOriginalHost(String originalHost) {
        this.originalHost = originalHost;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int urlPort) {
        port = urlPort;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String p) {
        path = p;
        // Rebuilds file so it always matches the current path and query.
        updateFile();
    }

    /**
     * Examples: path /a with query x=1 gives /a?x=1, and a null path with query x gives ?x. An
     * empty query still adds the '?', giving /a?. Both null give null.
     */
    private void updateFile() {
        if (path != null) {
            if (query != null) {
                file = path + "?" + query;
            }
            else {
                file = path;
            }
        }
        else {
            if (query != null) {
                file = "?" + query;
            }
            else {
                file = null;
            }
        }
    }

    public String getFile() {
        return file;
    }

    public void setFile(String f) {
        if (f != null) {
            // Splits at the first '?', so /a?b?c gives path /a and query b?c. Without a '?' the
            // query is cleared.
            int i = f.indexOf('?');
            if (i != -1) {
                path = f.substring(0, i);
                query = f.substring(i + 1);
            }
            else {
                path = f;
                query = null;
            }
        }
        else {
            path = null;
            query = null;
        }
        updateFile();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String f) {
        // A null argument removes the query, and file falls back to the bare path.
        query = f;
        updateFile();
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(InetAddress clientAddress) {
        this.clientAddress = clientAddress;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public long getRequestSize() {
        return requestSize;
    }

    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public byte[] getReceivingBuffer() {
        return receivingBuffer;
    }

    public void setReceivingBuffer(byte[] receivingBuffer) {
        this.receivingBuffer = receivingBuffer;
    }

    public int getReceivingBufferLength() {
        return receivingBufferLength;
    }

    public void setReceivingBufferLength(int receivingBufferLength) {
        this.receivingBufferLength = receivingBufferLength;
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public void removeAttribute(Object key) {
        attributes.remove(key);
    }

    public List<?> getListAttribute(Object key) {
        Object a = getAttribute(key);
        if (a != null) {
            // A stored List is returned as is, so changes through it change the attribute. A
            // single value is wrapped in an immutable singleton list, and a missing key gives
            // null.
            if (a instanceof List) {
                return (List<?>) a;
            }
            else {
                return Collections.singletonList(a);
            }
        }
        else {
            return null;
        }
    }

    /**
     * The first value is stored bare, and a second turns it into an ArrayList of [first, second];
     * later values are appended. If the stored value was already a List it is appended to in
     * place, so an immutable List there makes add throw UnsupportedOperationException.
     */
    public void addToListAttribute(Object key, Object value) {
        Object a = getAttribute(key);
        if (a != null) {
            if (a instanceof List) {
                ((List) a).add(value);
            }
            else {
                List<Object> l = new ArrayList<Object>();
                l.add(a);
                l.add(value);
                setAttribute(key, l);
            }
        }
        else {
            setAttribute(key, value);
        }
    }

    public int getResponseHeaderSize() {
        return responseHeaderSize;
    }

    public void setResponseHeaderSize(int responseHeaderSize) {
        this.responseHeaderSize = responseHeaderSize;
    }

    public int getRequestHeaderSize() {
        return requestHeaderSize;
    }

    public void setRequestHeaderSize(int requestHeaderSize) {
        this.requestHeaderSize = requestHeaderSize;
    }

    public ProxyEventStatus getStatus() {
        return status;
    }

    public void setStatus(ProxyEventStatus status) {
        this.status = status;
    }

    public boolean isRequestBodyDecoded() {
        return requestBodyDecoded;
    }

    public void setRequestBodyDecoded(boolean requestBodyDecoded) {
        this.requestBodyDecoded = requestBodyDecoded;
    }

    public boolean isResponseBodyDecoded() {
        return responseBodyDecoded;
    }

    public void setResponseBodyDecoded(boolean responseBodyDecoded) {
        this.responseBodyDecoded = responseBodyDecoded;
    }

    public boolean isWantResponseBodyDecoded() {
        return wantResponseBodyDecoded;
    }

    /**
     * A one-way flag: this class has no way to clear it.
     */
    public void setWantResponseBodyDecoded() {
        this.wantResponseBodyDecoded = true;
    }

    public boolean isBufferResponseBody() {
        return bufferResponseBody;
    }

    /**
     * Like setWantResponseBodyDecoded, this only ever sets the flag.
     */
    public void setBufferResponseBody() {
        this.bufferResponseBody = true;
    }

    public boolean isBufferRequestBody() {
        return bufferRequestBody;
    }

    /**
     * Also one-way: once set, isBufferRequestBody stays true for this event.
     */
    public void setBufferRequestBody() {
        this.bufferRequestBody = true;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public InetAddress getClientLocalAddress() {
        return clientLocalAddress;
    }

    public void setClientLocalAddress(InetAddress clientLocalAddress) {
        this.clientLocalAddress = clientLocalAddress;
    }

    public int getClientLocalPort() {
        return clientLocalPort;
    }

    public void setClientLocalPort(int clientLocalPort) {
        this.clientLocalPort = clientLocalPort;
    }

    public int getRemoteLocalPort() {
        return remoteLocalPort;
    }

    public void setRemoteLocalPort(int remoteLocalPort) {
        this.remoteLocalPort = remoteLocalPort;
    }

    public Long getDnsDuration() {
        return dnsDuration;
    }

    public void setDnsDuration(Long dnsDuration) {
        this.dnsDuration = dnsDuration;
    }

    public Long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(Long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public Long getSslDuration() {
        return sslDuration;
    }

    public void setSslDuration(Long sslDuration) {
        this.sslDuration = sslDuration;
    }

    public Long getClientSslDuration() {
        return clientSslDuration;
    }

    public void setClientSslDuration(Long clientSslDuration) {
        this.clientSslDuration = clientSslDuration;
    }

    public boolean isKeptAlive() {
        return keptAlive;
    }

    public void setKeptAlive(boolean keptAlive) {
        this.keptAlive = keptAlive;
    }

    public boolean isTunnel() {
        return tunnel;
    }

    public void setTunnel(boolean tunnel) {
        this.tunnel = tunnel;
    }

    public boolean isWebSocket() {
        return webSocket;
    }

    public void setWebSocket(boolean webSocket) {
        this.webSocket = webSocket;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    public void setCipherSuite(String cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String protocol) {
        this.sslProtocol = protocol;
    }

    public Map<String, String> getConnectionAttributes() {
        return connectionAttributes;
    }

    public void setConnectionAttributes(Map<String, String> attributes) {
        // Copies into a LinkedHashMap, so the caller's map is not kept and its iteration order is
        // preserved. An existing map is cleared and refilled in place, so a map already returned
        // by getConnectionAttributes sees the new entries. A null argument empties an existing map
        // and leaves an absent one null.
        if (connectionAttributes == null) {
            if (attributes != null) {
                this.connectionAttributes = new LinkedHashMap<String, String>(attributes);
            }
        }
        else {
            connectionAttributes.clear();
            if (attributes != null) {
                connectionAttributes.putAll(attributes);
            }
        }
    }

    public void setConnectionAttribute(String key, String value) {
        // The map is created on first use and keeps insertion order.
        if (connectionAttributes == null) {
            connectionAttributes = new LinkedHashMap<String, String>();
        }
        connectionAttributes.put(key, value);
    }

    public String getAlpnProtocol() {
        return alpnProtocol;
    }

    public void setAlpnProtocol(String alpnProtocol) {
        this.alpnProtocol = alpnProtocol;
    }
}
