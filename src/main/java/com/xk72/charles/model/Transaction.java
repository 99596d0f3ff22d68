/*
 * Holds one recorded proxy exchange: the request's method and URL parts, request and response
 * headers and bodies, connection details, timing stamps, status, referees and any WebSocket
 * messages. URL state is serialized as the file string, while path and query are transient pieces
 * that setFile, setPath, setQuery and rebuildFile keep in step with it. A body lives either in a
 * plain byte-array field or, when not small, in a BodyBuffer spool; readers check the spool first,
 * and custom serialization moves spool bytes into the fields and back. Decoded views apply the
 * Content-Encoding header unless the body is flagged as already decoded. Synchronized methods
 * guard the bodies, the referee list and the message list.
 */
package com.xk72.charles.model;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.ContentEncodings;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;
import com.app.proxy.Fields;
import com.app.proxy.ProxyEventStatus;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.ConnectionGuard;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class Transaction extends ModelNode implements TransactionMetrics, Cloneable {
  private static final long serialVersionUID = -8299564089223892536L;
  /**
   * Holds the request method; getMethod and setMethod read and write this field.
   */
  private String scheme;
  private String protocolVersion;
  private String protocol;
  private String host;
  /**
   * -1 means no explicit port was given, and toString then leaves the port out; actualPort holds
   * the port that toLocation uses, and readObject falls back to port when actualPort is unset.
   */
  private int port = -1;
  private int actualPort = -1;
  /**
   * Transient, so readObject rebuilds path and query from the serialized file by calling setFile.
   */
  private transient String path;
  private transient String query;
  private String file;
  private InetAddress remoteAddress;
  private InetAddress clientAddress;
  private int clientPort;
  private int clientLocalPort;
  private int remoteLocalPort;
  private Date startTime;
  private Date endTime;
  private Date requestBeginTime;
  private Date requestCompleteTime;
  private Date responseBeginTime;
  @Deprecated
  private long transactionStart;
  private Long dnsDuration;
  private Long connectDuration;
  private Long sslDuration;
  @Deprecated
  private long transactionBeginRequest;
  @Deprecated
  private long transactionRequest;
  @Deprecated
  private long transactionResponse;
  @Deprecated
  private long transactionEnd;
  private Fields requestHeader;
  private byte[] requestBody;
  @Deprecated
  private int requestSize;
  private long requestSizeLong;
  private int requestHeaderSize;
  private Fields responseHeader;
  private byte[] responseBody;
  @Deprecated
  private int responseSize;
  private long responseSizeLong;
  private int responseHeaderSize;
  private Exception exception;
  /**
   * Raw value of a ProxyEventStatus, with 0 standing for a null status; getStatus converts it
   * back.
   */
  private int status;
  private java.util.List<Transaction> referees;
  /**
   * When true, the body is already decoded even though the header still names a Content-Encoding,
   * so the decoded getters return the stored bytes unchanged.
   */
  private boolean requestBodyDecoded;
  private boolean responseBodyDecoded;
  private String notes;
  private Boolean keptAlive;
  private Boolean tunnel;
  private Boolean webSocket;
  private String cipherSuite;
  private String sslProtocol;
  private String alpnProtocol;
  final Flow requestFlow = new Flow();
  final Flow responseFlow = new Flow();
  /**
   * A LinkedHashMap whenever it is non-null, so attributes keep their insertion order.
   */
  private Map<String, String> connectionAttributes;
  /**
   * Client and server messages share this one list in arrival order; it is trimmed from the front
   * when a limit applies.
   */
  private java.util.List<WebSocketMessage> messages;
  /**
   * Stays null until the first message is dropped, then becomes TRUE.
   */
  private Boolean messagesDropped;
  /**
   * A negative limit keeps every message, 0 keeps none, and a positive value caps the list at that
   * size.
   */
  private transient int maxWebSocketMessages = -1;
  /**
   * When a spool is non-null it owns the body, and the matching byte-array field is null except
   * while writeObject runs.
   */
  transient BodyBuffer requestBodySpool;
  transient BodyBuffer responseBodySpool;
  transient long spoolMarker;
  private transient ConnectionGuard channel;

  public Transaction() {
    this(null);
  }

  public Transaction(ConnectionGuard channel) {
    CharlesContext context = CharlesContext.getInstance();
    // Reads the message limit from the recording configuration; with no context it is -1, which
    // keeps every message.
    this.maxWebSocketMessages = context != null ? context.getConfiguration().getRecordingConfiguration().getMaxWebSocketMessages() : -1;
    this.channel = channel;
  }

  public ConnectionGuard getInterruptableChannel() {
    return this.channel;
  }

  public Flow getRequestFlow() {
    return this.requestFlow;
  }

  public Flow getResponseFlow() {
    return this.responseFlow;
  }

  public void clearChannel() {
    this.channel = null;
  }

  @Override
  public void clear() {
    // Runs the parent's clear first, then drops the channel reference and discards both spools'
    // contents.
    super.clear();
    clearChannel();
    if (this.requestBodySpool != null) {
      this.requestBodySpool.discard();
    }
    if (this.responseBodySpool != null) {
      this.responseBodySpool.discard();
    }
  }

  private void writeObject(ObjectOutputStream stream) throws IOException {
    // Holding the lock keeps body setters and readers from seeing the fields in the temporary
    // state set up for serialization.
    synchronized (this) {
      if (this.requestBodySpool != null) {
        // Copies spooled bytes into the plain fields so defaultWriteObject writes the body,
        // because the spool fields are transient.
        this.requestBody = this.requestBodySpool.getBytes();
      }
      if (this.responseBodySpool != null) {
        this.responseBody = this.responseBodySpool.getBytes();
      }
      stream.defaultWriteObject();
      // Clears the fields again so the spool stays the single holder of a large body after
      // writing.
      if (this.requestBodySpool != null) {
        this.requestBody = null;
      }
      if (this.responseBodySpool != null) {
        this.responseBody = null;
      }
    }
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // Passing the read bytes back through the setters moves any large body into a fresh spool.
    setRequestBody(this.requestBody);
    setResponseBody(this.responseBody);
    // Re-splits the serialized file into the transient path and query.
    setFile(this.file);
    // A stream without actualPort reads back as 0, and one where it was never set as -1; either
    // then falls back to the declared port.
    if (this.actualPort == -1 || this.actualPort == 0) {
      this.actualPort = this.port;
    }
    // An older stream with requestSize 512 and requestSizeLong 0 ends with requestSizeLong 512 and
    // requestSize 0.
    if (this.requestSizeLong == 0 && this.requestSize != 0) {
      this.requestSizeLong = (long) this.requestSize;
      this.requestSize = 0;
    }
    if (this.responseSizeLong == 0 && this.responseSize != 0) {
      this.responseSizeLong = (long) this.responseSize;
      this.responseSize = 0;
    }
    // A stream that already carries startTime, or has no legacy start stamp, needs no timestamp
    // conversion.
    if (this.startTime != null || this.transactionStart == 0) {
      return;
    }
    // A legacy record with a request-complete stamp but no begin stamp takes the start stamp as
    // its begin.
    if (this.transactionBeginRequest == 0 && this.transactionRequest != 0) {
      this.transactionBeginRequest = this.transactionStart;
    }
    // Each nonzero legacy stamp becomes its Date field; zero stamps leave the Date null.
    this.startTime = new Date(this.transactionStart);
    if (this.transactionEnd != 0) {
      this.endTime = new Date(this.transactionEnd);
    }
    if (this.transactionBeginRequest != 0) {
      this.requestBeginTime = new Date(this.transactionBeginRequest);
    }
    if (this.transactionRequest != 0) {
      this.requestCompleteTime = new Date(this.transactionRequest);
    }
    if (this.transactionResponse != 0) {
      this.responseBeginTime = new Date(this.transactionResponse);
    }
  }

  public byte[] getRequestBody() {
    // The spool, when present, takes precedence over the field.
    if (this.requestBodySpool != null) {
      return this.requestBodySpool.getBytes();
    }
    return this.requestBody;
  }

  private static String contentEncodingOf(Fields header) {
    if (header != null) {
      return ContentEncodings.normalizeEncoding(header.getField("Content-Encoding"));
    }
    return null;
  }

  public String getRequestContentEncoding() {
    return contentEncodingOf(this.requestHeader);
  }

  public boolean isRequestBodyEncoded() {
    // Encoded means the header names a Content-Encoding and the body has not been marked as
    // decoded.
    return getRequestContentEncoding() != null && !this.requestBodyDecoded;
  }

  public synchronized byte[] getDecodedRequestBody() throws IOException {
    if (isRequestBodyEncoded()) {
      byte[] body = getRequestBody();
      if (body != null) {
        // Decodes the whole body in memory with the normalized encoding name; an unknown or
        // corrupt encoding surfaces as the IOException.
        return ContentEncodings.decodeBytes(body, getRequestContentEncoding());
      }
      return null;
    }
    return getRequestBody();
  }

  public long getDecodedRequestSize() {
    // With an encoding present, the size is measured by decoding the full body; a decode failure
    // reports 0.
    if (getRequestContentEncoding() != null) {
      try {
        byte[] body = getDecodedRequestBody();
        return body == null ? 0 : (long) body.length;
      } catch (IOException ignore) {
        return 0;
      }
    } else {
      // With no encoding, returns the recorded size set through setRequestSize, not the length of
      // the stored bytes.
      return getRequestSize();
    }
  }

  public synchronized InputStream getRequestBodyStream() {
    // Each call opens a new stream, so several readers can each read the body from the start.
    if (this.requestBodySpool != null) {
      return this.requestBodySpool.openStream();
    }
    if (this.requestBody != null) {
      return new ByteArrayInputStream(this.requestBody);
    }
    return null;
  }

  public synchronized InputStream getDecodedRequestBodyStream() throws IOException {
    String contentEncoding = getRequestContentEncoding();
    if (contentEncoding != null && !this.requestBodyDecoded) {
      InputStream stream = getRequestBodyStream();
      if (stream != null) {
        // Decodes lazily as the caller reads, unlike getDecodedRequestBody, which builds the whole
        // decoded array.
        return ContentEncodings.wrapDecoder(stream, contentEncoding);
      }
      return null;
    }
    return getRequestBodyStream();
  }

  public synchronized boolean hasRequestBody() {
    // With a spool, presence depends on its content rather than on the reference alone.
    if (this.requestBodySpool != null) {
      return this.requestBodySpool.hasContent();
    }
    return this.requestBody != null;
  }

  public synchronized byte[] getResponseBody() {
    if (this.responseBodySpool != null) {
      return this.responseBodySpool.getBytes();
    }
    return this.responseBody;
  }

  public String getResponseContentEncoding() {
    return contentEncodingOf(this.responseHeader);
  }

  public boolean isResponseBodyEncoded() {
    return getResponseContentEncoding() != null && !this.responseBodyDecoded;
  }

  public synchronized byte[] getDecodedResponseBody() throws IOException {
    if (isResponseBodyEncoded()) {
      byte[] body = getResponseBody();
      if (body != null) {
        return ContentEncodings.decodeBytes(body, getResponseContentEncoding());
      }
      return null;
    }
    return getResponseBody();
  }

  public long getDecodedResponseSize() {
    // Same rule as the request side: decoding measures the size, failures give 0, and no encoding
    // gives the recorded size.
    if (getResponseContentEncoding() != null) {
      try {
        byte[] body = getDecodedResponseBody();
        return body == null ? 0L : body.length;
      } catch (IOException ignore) {
        return 0L;
      }
    } else {
      return getResponseSize();
    }
  }

  public synchronized InputStream getResponseBodyStream() {
    if (this.responseBodySpool != null) {
      return this.responseBodySpool.openStream();
    }
    if (this.responseBody != null) {
      return new ByteArrayInputStream(this.responseBody);
    }
    return null;
  }

  public synchronized InputStream getDecodedResponseBodyStream() throws IOException {
    String encoding = getResponseContentEncoding();
    // Same rule as isResponseBodyEncoded, checked against the encoding read once here.
    if (encoding != null && !this.responseBodyDecoded) {
      InputStream stream = getResponseBodyStream();
      if (stream != null) {
        return ContentEncodings.wrapDecoder(stream, encoding);
      }
      return null;
    }
    return getResponseBodyStream();
  }

  public boolean hasResponseBody() {
    if (this.responseBodySpool != null) {
      return this.responseBodySpool.hasContent();
    }
    return this.responseBody != null;
  }

  public String getFileName() {
    // The slash is located in path but cut from file, so a slash inside the query is not counted;
    // path /a/b.html with query x=1 gives b.html?x=1.
    if (this.path != null && this.file != null) {
      int len = path.lastIndexOf('/');
      return this.file.substring(len + 1);
    }
    return this.file;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (this.protocol != null) {
      sb.append(this.protocol);
      sb.append("://");
    }
    sb.append(this.host);

    if (this.port != -1) {
      sb.append(":");
      sb.append(this.port);
    }
    if (this.file != null) {
      sb.append(this.file);
    }
    return sb.toString();
  }

  public URL toURL() throws MalformedURLException {
    // Uses the declared port and an empty file when file is null, unlike toLocation, which uses
    // actualPort.
    return UrlUtil.newUrl(this.protocol, this.host, this.port, this.file != null ? this.file : "");
  }

  public void setURL(URL url) {
    // setFile splits the URL's file into path and query, so all three stay consistent.
    setProtocol(url.getProtocol());
    setHost(url.getHost());
    setPort(url.getPort());
    setFile(url.getFile());
  }

  @Override
  public Location toLocation() {
    // Uses the resolved actualPort and the separate path and query, so both must be set for a
    // usable location.
    return new Location(this.protocol, this.host, getActualPort(), this.path, this.query);
  }

  public boolean isHttp() {
    return this.protocol != null && (this.protocol.equals("http") || this.protocol.equals("https"));
  }

  public int getResponseStatus() {
    // Headers that are not HttpFields carry no status line, so 0 is returned.
    if (this.responseHeader != null && this.responseHeader instanceof HttpFields) {
      return ((HttpFields) this.responseHeader).getResponseStatus();
    }
    return 0;
  }

  public String getResponseProtocolVersion() {
    if (this.responseHeader != null && this.responseHeader instanceof HttpFields) {
      return ((HttpFields) this.responseHeader).getResponseProtocolVersion();
    }
    return null;
  }

  @Override
  public Object clone() {
    Transaction result;
    try {
      // super.clone gives a shallow copy; deepClone then replaces the shared mutable parts.
      result = (Transaction) super.clone();
    } catch (CloneNotSupportedException ignore) {
      throw new RuntimeException("Clone Not Supported");
    }
    result.deepClone();
    // Detaches the copy so it is not treated as a child of the original's parent.
    result.setParent(null);
    return result;
  }

  @Override
  protected void deepClone() {
    super.deepClone();
    // Headers are replaced by their clone() results, and referees, messages and attributes by
    // fresh collections holding the same elements; deepClone leaves the body fields and spools as
    // they are.
    if (this.requestHeader != null) {
      this.requestHeader = this.requestHeader.clone();
    }
    if (this.responseHeader != null) {
      this.responseHeader = this.responseHeader.clone();
    }
    if (this.referees != null) {
      this.referees = new ArrayList<Transaction>(this.referees);
    }
    if (this.messages != null) {
      this.messages = new ArrayList<WebSocketMessage>(this.messages);
    }
    if (this.connectionAttributes != null) {
      this.connectionAttributes = new LinkedHashMap<String, String>(this.connectionAttributes);
    }
  }

  public Long getDnsDuration() {
    return this.dnsDuration;
  }

  public void setDnsDuration(Long duration) {
    this.dnsDuration = duration;
  }

  public Long getConnectDuration() {
    return this.connectDuration;
  }

  public void setConnectDuration(Long duration) {
    this.connectDuration = duration;
  }

  public Long getSslDuration() {
    return this.sslDuration;
  }

  public void setSslDuration(Long duration) {
    this.sslDuration = duration;
  }

  @Override
  public Date getStartTime() {
    return this.startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  @Override
  public Date getEndTime() {
    return this.endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public Date getRequestBeginTime() {
    return this.requestBeginTime;
  }

  public void setRequestBeginTime(Date requestBeginTime) {
    this.requestBeginTime = requestBeginTime;
  }

  public Date getRequestCompleteTime() {
    return this.requestCompleteTime;
  }

  public void setRequestCompleteTime(Date requestCompleteTime) {
    this.requestCompleteTime = requestCompleteTime;
  }

  public Date getResponseBeginTime() {
    return this.responseBeginTime;
  }

  public void setResponseBeginTime(Date responseBeginTime) {
    this.responseBeginTime = responseBeginTime;
  }

  public Fields getRequestHeader() {
    return this.requestHeader;
  }

  public void setRequestHeader(Fields header) {
    this.requestHeader = header;
  }

  public synchronized void setRequestBody(byte[] body) {
    // bodies that are not small are kept in a spool buffer instead of the field
    if (body == null || BodyBuffer.isSmall(body)) {
      // Setting one form always clears the other, so readers never see a stale body.
      this.requestBody = body;
      this.requestBodySpool = null;
    } else {
      this.requestBody = null;
      this.requestBodySpool = new BodyBuffer(body);
    }
  }

  public Fields getResponseHeader() {
    return this.responseHeader;
  }

  public void setResponseHeader(Fields header) {
    this.responseHeader = header;
  }

  public synchronized void setResponseBody(byte[] body) {
    // Same rule as setRequestBody: small or null bodies go in the field, others in a new spool.
    if (body == null || BodyBuffer.isSmall(body)) {
      this.responseBody = body;
      this.responseBodySpool = null;
    } else {
      this.responseBody = null;
      this.responseBodySpool = new BodyBuffer(body);
    }
  }

  public String getMethod() {
    return this.scheme;
  }

  public void setMethod(String method) {
    this.scheme = method;
  }

  public String getProtocol() {
    return this.protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getHost() {
    return this.host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return this.port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getActualPort() {
    return this.actualPort;
  }

  public void setActualPort(int actualPort) {
    this.actualPort = actualPort;
  }

  public String getPath() {
    return this.path;
  }

  public void setPath(String path) {
    this.path = path;
    rebuildFile();
  }

  /**
   * Keeps file equal to path, then ? and query; path null with query q=1 gives ?q=1, and both null
   * give null.
   */
  private void rebuildFile() {
    if (this.path != null) {
      if (this.query != null) {
        this.file = this.path + "?" + this.query;
      } else {
        this.file = this.path;
      }
    } else if (this.query != null) {
      this.file = '?' + this.query;
    } else {
      this.file = null;
    }
  }

  public String getFile() {
    return this.file;
  }

  public void setFile(String file) {
    if (file != null) {
      // Splits at the first '?', so /p?q=1?x gives path /p and query q=1?x; rebuildFile then joins
      // them back unchanged.
      int ind = file.indexOf('?');
      if (ind != -1) {
        this.path = file.substring(0, ind);
        this.query = file.substring(ind + 1);
      } else {
        this.path = file;
        this.query = null;
      }
    } else {
      this.path = null;
      this.query = null;
    }
    rebuildFile();
  }

  public String getQuery() {
    return this.query;
  }

  public void setQuery(String query) {
    this.query = query;
    rebuildFile();
  }

  public void updateParsedRequestFields() throws Fields.ParseException, ProxyException {
    // Requires the request header to be an HttpFields; any other type fails this cast with a
    // ClassCastException.
    HttpFields header = (HttpFields) getRequestHeader();
    URL url;
    String requestString = header.getRequestString();
    if (requestString.startsWith("/")) {
      String fullUrl = getProtocol() + "://" + header.getHost() + requestString;
      try {
        url = UrlUtil.parseUrl(fullUrl);
      } catch (MalformedURLException ignore) {
        throw new Fields.ParseException("Malformed request URL \"" + fullUrl + "\"");
      }
    } else {
      try {
        url = UrlUtil.parseUrl(requestString);
      } catch (MalformedURLException ignore) {
        throw new Fields.ParseException("Malformed request URL \"" + requestString + "\"");
      }
    }
    setMethod(header.getRequestMethod());

    setProtocolVersion(header.getRequestProtocolVersion());
    // Protocol, host, port and file are overwritten from the parsed URL, so the protocol may
    // change from the value used above.
    setProtocol(url.getProtocol());
    setHost(url.getHost());
    int port = url.getPort();
    setPort(port);
    // With no explicit port in the URL, port stays negative and actualPort takes the value from
    // UrlUtil.getPort.
    if (port < 0) {
      setActualPort(UrlUtil.getPort(url));
    } else {
      setActualPort(port);
    }
    setFile(url.getFile());
  }

  public Exception getException() {
    return this.exception;
  }

  public void setException(Exception ex) {
    this.exception = ex;
  }

  public long getRequestSize() {
    return this.requestSizeLong;
  }

  public void setRequestSize(long requestSize) {
    this.requestSizeLong = requestSize;
  }

  public int getRequestHeaderSize() {
    return this.requestHeaderSize;
  }

  public void setRequestHeaderSize(int requestHeaderSize) {
    this.requestHeaderSize = requestHeaderSize;
  }

  public long getResponseSize() {
    return this.responseSizeLong;
  }

  public void setResponseSize(long responseSize) {
    this.responseSizeLong = responseSize;
  }

  public int getResponseHeaderSize() {
    return this.responseHeaderSize;
  }

  public void setResponseHeaderSize(int responseHeaderSize) {
    this.responseHeaderSize = responseHeaderSize;
  }

  public boolean isRequestBodyDecoded() {
    return this.requestBodyDecoded;
  }

  public void setRequestBodyDecoded(boolean requestBodyDecoded) {
    this.requestBodyDecoded = requestBodyDecoded;
  }

  public boolean isResponseBodyDecoded() {
    return this.responseBodyDecoded;
  }

  public void setResponseBodyDecoded(boolean responseBodyDecoded) {
    this.responseBodyDecoded = responseBodyDecoded;
  }

  public InetAddress getRemoteAddress() {
    return this.remoteAddress;
  }

  public void setRemoteAddress(InetAddress remoteAddress) {
    this.remoteAddress = remoteAddress;
  }

  public ProxyEventStatus getStatus() {
    // Converts the stored raw value back into a status through ProxyEventStatus.fromRawValue.
    return ProxyEventStatus.fromRawValue(this.status);
  }

  public void setStatus(ProxyEventStatus status) {
    if (status != null) {
      this.status = status.getRawValue();
    } else {
      this.status = 0;
    }
  }

  @Override
  public long getTotalRequestSize() {
    // Body size plus header size; getTotalSize adds the request and response totals.
    return getRequestSize() + ((long) getRequestHeaderSize());
  }

  @Override
  public long getTotalResponseSize() {
    return getResponseSize() + ((long) getResponseHeaderSize());
  }

  @Override
  public long getTotalSize() {
    return getTotalRequestSize() + getTotalResponseSize();
  }

  public long getTotalDecodedRequestSize() {
    // Uses the decoded body size, so an encoding-aware total can differ from getTotalRequestSize.
    return getDecodedRequestSize() + ((long) getRequestHeaderSize());
  }

  public long getTotalDecodedResponseSize() {
    return getDecodedResponseSize() + ((long) getResponseHeaderSize());
  }

  @Override
  public long getDuration() {
    // Delegates to TransactionTimings, passing 0 as its second argument.
    return TransactionTimings.getTotalDuration(this, Long.valueOf(0L));
  }

  public static String describeStatus(ProxyEventStatus thisStatus) {
    // The three request-header stages share one text, so statusFromString cannot tell them apart.
    switch (thisStatus) {
      case BEFORE:
        return "Initialising";
      case RECEIVED_REQUEST_FIRST_LINE:
      case RECEIVED_REQUEST_URL:
      case RECEIVED_REQUEST_HEADER:
        return "Sending request header";
      case RESOLVING:
        return "Resolving remote host";
      case CONNECTING:
        return "Connecting to remote host";
      case CONNECTED:
        return "Connected to remote host";
      case RECEIVING_REQUEST_BODY:
        return "Sending request body";
      case RECEIVED_REQUEST_BODY:
        return "Waiting for response";
      case RECEIVED_RESPONSE_HEADER:
        return "Waiting for response body";
      case RECEIVING_RESPONSE_BODY:
        return "Receiving response body";
      case RECEIVED_RESPONSE_BODY:
        return "Received response body";
      case COMPLETE:
        return "Complete";
      case EXCEPTION:
        return "Failed";
      case BLOCKED:
        return "Blocked";
      default:
        return "Unknown";
    }
  }

  @Deprecated
  public static ProxyEventStatus statusFromString(String str) {
    // Maps the texts of describeStatus back to statuses; null and Unknown give null, and any other
    // text throws IllegalArgumentException.
    if (str == null) {
      return null;
    } else if (str.equals("Initialising")) {
      return ProxyEventStatus.BEFORE;
    } else if (str.equals("Sending request header")) {
      // The shared header text always maps back to RECEIVED_REQUEST_HEADER.
      return ProxyEventStatus.RECEIVED_REQUEST_HEADER;
    } else if (str.equals("Resolving remote host")) {
      return ProxyEventStatus.RESOLVING;
    } else if (str.equals("Connecting to remote host")) {
      return ProxyEventStatus.CONNECTING;
    } else if (str.equals("Connected to remote host")) {
      return ProxyEventStatus.CONNECTED;
    } else if (str.equals("Sending request body")) {
      return ProxyEventStatus.RECEIVING_REQUEST_BODY;
    } else if (str.equals("Waiting for response")) {
      return ProxyEventStatus.RECEIVED_REQUEST_BODY;
    } else if (str.equals("Waiting for response body")) {
      return ProxyEventStatus.RECEIVED_RESPONSE_HEADER;
    } else if (str.equals("Receiving response body")) {
      return ProxyEventStatus.RECEIVING_RESPONSE_BODY;
    } else if (str.equals("Received response body")) {
      return ProxyEventStatus.RECEIVED_RESPONSE_BODY;
    } else if (str.equals("Complete")) {
      return ProxyEventStatus.COMPLETE;
    } else if (str.equals("Failed") || str.equals("Exception")) {
      return ProxyEventStatus.EXCEPTION;
    } else if (str.equals("Blocked")) {
      return ProxyEventStatus.BLOCKED;
    } else if (str.equals("Unknown")) {
      return null;
    } else {
      throw new IllegalArgumentException("Unrecognized status string: " + str);
    }
  }

  public static String describeStatusProgress(ProxyEventStatus status) {
    // Unlike describeStatus, the first two header stages read as receiving, and a status with no
    // case throws instead of returning text.
    switch (status) {
      case BEFORE:
        return "Initialising…";
      case RECEIVED_REQUEST_FIRST_LINE:
      case RECEIVED_REQUEST_URL:
        return "Receiving request header…";
      case RECEIVED_REQUEST_HEADER:
        return "Sending request header…";
      case RESOLVING:
        return "Resolving remote host…";
      case CONNECTING:
        return "Connecting to remote host…";
      case CONNECTED:
        return "Connected to remote host";
      case RECEIVING_REQUEST_BODY:
        return "Sending request body…";
      case RECEIVED_REQUEST_BODY:
        return "Sent request. Waiting for response…";
      case RECEIVED_RESPONSE_HEADER:
        return "Received response header. Waiting for response body…";
      case RECEIVING_RESPONSE_BODY:
        return "Receiving response body…";
      case RECEIVED_RESPONSE_BODY:
        return "Received response";
      case COMPLETE:
        return "Complete";
      case EXCEPTION:
        return "Failed";
      case BLOCKED:
        return "Blocked";
      default:
        throw new IllegalArgumentException("Unsupported ProxyEventStatus: " + status);
    }
  }

  public synchronized java.util.List<Transaction> getReferees() {
    // Returns the live list, so callers see later changes; with no referees it returns an
    // immutable empty list.
    if (this.referees != null) {
      return this.referees;
    }
    return Collections.emptyList();
  }

  public synchronized void addReferee(Transaction transaction) {
    if (this.referees == null) {
      this.referees = new ArrayList<Transaction>();
    }
    this.referees.add(transaction);
    // Every add notifies listeners, even when the same transaction is already in the list.
    fireModelListenerModelChanged(new ModelEvent(this, transaction, true));
  }

  public synchronized void removeReferee(Transaction transaction) {
    boolean removed = false;
    if (this.referees != null) {
      // Removes the first equal entry only, and listeners are told only when something was
      // removed.
      removed = this.referees.remove(transaction);
    }
    if (removed) {
      fireModelListenerModelChanged(new ModelEvent(this, transaction, true));
    }
  }

  public String getDecodedRequestBodyAsString() {
    byte[] body;
    try {
      // On a decode failure the raw, still-encoded bytes are used.
      body = getDecodedRequestBody();
    } catch (IOException ignore) {
      body = getRequestBody();
    }
    if (body == null) {
      return null;
    }
    // Without a header the bytes are read as ISO-8859-1; with a header the charset comes from it,
    // and a null result falls through to the platform default.
    String charset = this.requestHeader != null ? BodyDecoder.getHeaderCharset(this.requestHeader) : "ISO-8859-1";
    if (charset != null) {
      try {
        return new String(body, charset);
      } catch (UnsupportedEncodingException ignore) {
        // fall back to the platform default charset
      }
    }
    return new String(body);
  }

  public String getDecodedResponseBodyAsString() {
    byte[] body;
    try {
      body = getDecodedResponseBody();
    } catch (IOException ignore) {
      body = getResponseBody();
    }
    if (body == null) {
      return null;
    }
    String charset = this.responseHeader != null ? BodyDecoder.getHeaderCharset(this.responseHeader) : "ISO-8859-1";
    if (charset != null) {
      try {
        return new String(body, charset);
      } catch (UnsupportedEncodingException ignore) {
        // fall back to the platform default charset
      }
    }
    return new String(body);
  }

  public String getNotes() {
    return this.notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public void appendNotes(String note) {
    // Joins with a newline and then trims the result, so existing empty notes plus note x give x
    // rather than a leading newline.
    if (getNotes() == null) {
      setNotes(note);
    } else {
      setNotes((getNotes() + '\n' + note).trim());
    }
  }

  public InetAddress getClientAddress() {
    return this.clientAddress;
  }

  public void setClientAddress(InetAddress clientAddress) {
    this.clientAddress = clientAddress;
  }

  public String getProtocolVersion() {
    return this.protocolVersion;
  }

  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public int getClientPort() {
    return this.clientPort;
  }

  public void setClientPort(int clientPort) {
    this.clientPort = clientPort;
  }

  public int getClientLocalPort() {
    return this.clientLocalPort;
  }

  public void setClientLocalPort(int clientLocalPort) {
    this.clientLocalPort = clientLocalPort;
  }

  public int getRemoteLocalPort() {
    return this.remoteLocalPort;
  }

  public void setRemoteLocalPort(int remoteLocalPort) {
    this.remoteLocalPort = remoteLocalPort;
  }

  @Override
  public Date getEarliestStartTime() {
    // Returns startTime or null.
    return getStartTime() != null ? getStartTime() : null;
  }

  @Override
  public Date getLatestTime() {
    // Checks the stamps from the latest stage back to the earliest and returns the first one set,
    // falling back to startTime.
    if (getEndTime() != null) {
      return getEndTime();
    } else if (getResponseBeginTime() != null) {
      return getResponseBeginTime();
    } else if (getRequestCompleteTime() != null) {
      return getRequestCompleteTime();
    } else if (getRequestBeginTime() != null) {
      return getRequestBeginTime();
    } else {
      return getStartTime();
    }
  }

  public Boolean getKeptAlive() {
    return this.keptAlive;
  }

  public void setKeptAlive(Boolean keptAlive) {
    this.keptAlive = keptAlive;
  }

  public Boolean getTunnel() {
    return this.tunnel;
  }

  public void setTunnel(Boolean tunnel) {
    this.tunnel = tunnel;
  }

  public Boolean getWebSocket() {
    return this.webSocket;
  }

  public void setWebSocket(Boolean webSocket) {
    this.webSocket = webSocket;
  }

  public Boolean getWebSocketMessagesDropped() {
    return this.messagesDropped;
  }

  public String getCipherSuite() {
    return this.cipherSuite;
  }

  public void setCipherSuite(String cipherSuite) {
    this.cipherSuite = cipherSuite;
  }

  public String getSslProtocol() {
    return this.sslProtocol;
  }

  public void setSslProtocol(String sslProtocol) {
    this.sslProtocol = sslProtocol;
  }

  public String getAlpnProtocol() {
    return this.alpnProtocol;
  }

  public void setAlpnProtocol(String alpnProtocol) {
    this.alpnProtocol = alpnProtocol;
    // Only the h2 ALPN value marks hosts; any other value leaves them unchanged.
    if ("h2".equals(alpnProtocol)) {
      Object parent = this;
      while (parent != null) {
        // Walks every ancestor up to the root and marks each Host found; every ancestor must be a
        // ModelNode, or this cast fails.
        parent = ((ModelNode) parent).getParent();
        if (parent instanceof Host) {
          ((Host) parent).setHttp2(Boolean.TRUE);
        }
      }
    }
  }

  public Map<String, String> getConnectionAttributes() {
    return this.connectionAttributes;
  }

  public void setConnectionAttributes(Map<String, String> attributes) {
    // The map is always copied, so later changes to the caller's map do not reach this
    // transaction.
    if (this.connectionAttributes == null) {
      if (attributes != null) {
        this.connectionAttributes = new LinkedHashMap<String, String>(attributes);
      }
    } else {
      // Reuses the existing map, so a map already returned by getConnectionAttributes sees the new
      // contents; a null argument leaves it empty.
      this.connectionAttributes.clear();
      if (attributes != null) {
        this.connectionAttributes.putAll(attributes);
      }
    }
  }

  public void setConnectionAttribute(String name, String value) {
    // Creates the map on first use, keeping the rule that a non-null map keeps insertion order.
    if (this.connectionAttributes == null) {
      this.connectionAttributes = new LinkedHashMap<String, String>();
    }
    this.connectionAttributes.put(name, value);
  }

  public synchronized void addClientWebSocketMessage(WebSocketMessage message) {
    // Both directions go through the same synchronized store, so client and server messages
    // interleave in arrival order.
    storeWebSocketMessage(message);
  }

  public synchronized void addServerWebSocketMessage(WebSocketMessage message) {
    storeWebSocketMessage(message);
  }

  // a negative limit keeps every message; otherwise the oldest are dropped beyond the limit
  private void storeWebSocketMessage(WebSocketMessage message) {
    // A limit of 0 stores nothing, marks the transaction as having dropped messages and sends no
    // change event.
    if (this.maxWebSocketMessages == 0) {
      this.messagesDropped = Boolean.TRUE;
      return;
    }
    if (this.messages == null) {
      this.messages = new LinkedList<WebSocketMessage>();
    }

    this.messages.add(message);

    // With a limit of 3 and a fourth message added, the oldest is removed from the front and the
    // dropped flag is set.
    if (this.maxWebSocketMessages >= 0) {
      while (this.messages.size() > this.maxWebSocketMessages) {
        this.messages.remove(0);
        this.messagesDropped = Boolean.TRUE;
      }
    }

    // Listeners are notified once per stored message.
    fireModelListenerModelChanged(new ModelEvent(this));
  }

  public synchronized java.util.List<WebSocketMessage> getWebSocketMessages() {
    if (this.messages == null) {
      return Collections.emptyList();
    } else {
      // Returns a snapshot copy, so callers can iterate while new messages arrive.
      return new ArrayList<WebSocketMessage>(this.messages);
    }
  }

  public synchronized void collectWebSocketMessages(java.util.List<WebSocketMessage> messageList) {
    if (this.messages != null) {
      // Copies the messages into the caller's list while holding the lock, appending them after
      // any existing entries.
      messageList.addAll(this.messages);
    }
  }
}
