/*
 * Copies the state of a ProxyEvent into a Transaction and back, and handles each stage of a
 * request for ModelProxyListener. Most stage handlers record byte counts on the transaction's
 * requestFlow or responseFlow, update its body spools, then resync every field from the event.
 * That resync also moves pending notes and properties from event attributes into the transaction
 * and fires a model change. Body bytes collect in BodyBuffers as they arrive and are committed
 * into the transaction when the request or response is received, and again on completion.
 */
package com.xk72.charles.model;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.Iterator;
import java.util.List;

public class TransactionEventHelper {
  /**
   * Event attribute key for a list of NamedValue entries to copy into the transaction's
   * properties; the list is removed once copied.
   */
  public static final String TRANSACTION_PROPERTIES = TransactionEventHelper.class.getName()+".TRANSACTION_PROPERTIES";
  private static String selectLabel = "Select";
  
  /**
   * Overwrites each mapped field of the transaction with the event's value, then drains notes and
   * properties from the event and fires modelChanged. Headers are cloned, so the transaction does
   * not hold the event's own header object.
   */
  public static void copyEventToTransaction(Transaction t, ProxyEvent e) {
    t.setMethod(e.getMethod());
    t.setProtocol(e.getProtocol());
    t.setHost(e.getHost());
    t.setPort(e.getPort());
    t.setActualPort(e.getPortOrDefault());
    t.setFile(e.getFile());
    t.setProtocolVersion(e.getProtocolVersion());
    t.setStartTime(e.getStartTime());
    t.setEndTime(e.getEndTime());
    t.setDnsDuration(e.getDnsDuration());
    t.setConnectDuration(e.getConnectDuration());
    t.setSslDuration(e.getSslDuration());
    t.setRequestBeginTime(e.getRequestBeginTime());
    t.setRequestCompleteTime(e.getRequestCompleteTime());
    t.setResponseBeginTime(e.getResponseBeginTime());
    t.setKeptAlive(e.isKeptAlive());
    t.setTunnel(e.isTunnel());
    t.setWebSocket(e.isWebSocket());
    t.setCipherSuite(e.getCipherSuite());
    t.setSslProtocol(e.getSslProtocol());
    t.setAlpnProtocol(e.getAlpnProtocol());
    t.setRequestHeader(e.getRequestHeader() != null ? e.getRequestHeader().clone() : null);
    t.setRequestSize(e.getRequestSize());
    t.setRequestHeaderSize(e.getRequestHeaderSize());
    t.setResponseHeader(e.getResponseHeader() != null ? e.getResponseHeader().clone() : null);
    t.setResponseSize(e.getResponseSize());
    t.setResponseHeaderSize(e.getResponseHeaderSize());
    t.setException(e.getException());
    t.setStatus(e.getStatus());
    t.setResponseBodyDecoded(e.isResponseBodyDecoded());
    t.setRequestBodyDecoded(e.isRequestBodyDecoded());
    t.setRemoteAddress(e.getRemoteAddress());
    t.setClientAddress(e.getClientAddress());
    t.setClientPort(e.getClientPort());
    t.setClientLocalPort(e.getClientLocalPort());
    t.setRemoteLocalPort(e.getRemoteLocalPort());
    t.setConnectionAttributes(e.getConnectionAttributes());
    // Notes are joined with newlines and appended after any existing notes: notes a and b with
    // existing x give x, newline, a, newline, b. Removing the attribute keeps the next sync from
    // appending them again.
    List notes = e.getListAttribute("com.xk72.charles.NOTES");
    if (notes != null) {
      StringBuffer sb = new StringBuffer();
      Iterator i = notes.iterator();
      while (i.hasNext()) {
        sb.append((String) i.next());
        if (i.hasNext()) sb.append('\n');
      }
      String existingComments = t.getNotes();
      t.setNotes(existingComments == null ? sb.toString() : existingComments+"\n"+sb);
      e.removeAttribute("com.xk72.charles.NOTES");
    }
    copyPropertiesToTransaction(t, e);
    t.fireModelListenerModelChanged(new ModelEvent(t));
  }

  /**
   * Reverse of copyEventToTransaction for the fields set here; headers are cloned in this
   * direction too.
   */
  public static void copyTransactionToEvent(Transaction t, ProxyEvent e) {
    e.setMethod(t.getMethod());
    e.setProtocol(t.getProtocol());
    e.setHost(t.getHost());
    e.setPort(t.getPort());
    e.setFile(t.getFile());
    e.setProtocolVersion(t.getProtocolVersion());
    e.setStartTime(t.getStartTime());
    e.setEndTime(t.getEndTime());
    e.setDnsDuration(t.getDnsDuration());
    e.setConnectDuration(t.getConnectDuration());
    e.setSslDuration(t.getSslDuration());
    e.setRequestBeginTime(t.getRequestBeginTime());
    e.setRequestCompleteTime(t.getRequestCompleteTime());
    e.setResponseBeginTime(t.getResponseBeginTime());
    // These flags are copied only when set, so a null leaves the event's own value in place.
    if (t.getKeptAlive() != null) e.setKeptAlive(t.getKeptAlive());
    if (t.getTunnel() != null) e.setTunnel(t.getTunnel());
    if (t.getWebSocket() != null) e.setWebSocket(t.getWebSocket());
    e.setRequestHeader(t.getRequestHeader() != null ? t.getRequestHeader().clone() : null);
    e.setRequestSize(t.getRequestSize());
    e.setRequestHeaderSize(t.getRequestHeaderSize());
    e.setResponseHeader(t.getResponseHeader() != null ? t.getResponseHeader().clone() : null);
    e.setResponseSize(t.getResponseSize());
    e.setResponseHeaderSize(t.getResponseHeaderSize());
    e.setException(t.getException());
    e.setStatus(t.getStatus());
    e.setResponseBodyDecoded(t.isResponseBodyDecoded());
    e.setRequestBodyDecoded(t.isRequestBodyDecoded());
    e.setRemoteAddress(t.getRemoteAddress());
    e.setClientAddress(t.getClientAddress());
    e.setConnectionAttributes(t.getConnectionAttributes());
  }

  /**
   * Each NamedValue is put as a property in list order; the attribute is then removed, so one list
   * is applied only once.
   */
  private static void copyPropertiesToTransaction(Transaction t, ProxyEvent e) {
    List properties = e.getListAttribute(TRANSACTION_PROPERTIES);
    if (properties != null) {
      Iterator i = properties.iterator();
      while (i.hasNext()) {
        NamedValue nv = (NamedValue) i.next();
        t.putProperty(nv.getName(), nv.getValue());
      }
      e.removeAttribute(TRANSACTION_PROPERTIES);
    }
  }

  /**
   * Records the header size as a request flow observation stamped with the current time, then
   * resyncs.
   */
  public static void onRequestHeader(Transaction t, ProxyEvent e) {
    t.requestFlow.recordObservation(System.currentTimeMillis(), e.getRequestHeaderSize());
    syncTransaction(t, e);
  }

  private static void syncTransaction(Transaction t, ProxyEvent e) {
    TransactionEventHelper.copyEventToTransaction(t, e);
  }

  public static void onResponseHeader(Transaction t, ProxyEvent e) {
    t.responseFlow.recordObservation(System.currentTimeMillis(), e.getResponseHeaderSize());
    syncTransaction(t, e);
  }

  public static void onResolvingRemote(Transaction t, ProxyEvent e) {
    syncTransaction(t, e);
  }

  public static void onConnectingToRemote(Transaction t, ProxyEvent e) {
    syncTransaction(t, e);
  }

  public static void onConnectedToRemote(Transaction t, ProxyEvent e) {
    syncTransaction(t, e);
  }

  /**
   * Creates the spool on first use, appends the chunk and records its size; the full resync is
   * throttled.
   */
  public static void appendRequestBody(Transaction t, ProxyEvent e, byte[] bytes, int length) {
    BodyBuffer requestBodySpool = t.requestBodySpool;
    if (requestBodySpool == null) requestBodySpool = t.requestBodySpool = new BodyBuffer();
    requestBodySpool.write2(bytes, length);
    t.requestFlow.recordObservation(System.currentTimeMillis(), length);
    // refresh the model at most once a second while the body arrives
    if (System.currentTimeMillis() - t.spoolMarker > 1000) {
      syncTransaction(t, e);
      t.spoolMarker = System.currentTimeMillis();
    }
  }

  /**
   * If the event still holds a receiving buffer, its bytes replace any spooled request body in a
   * new buffer. The spool is then committed into the body and the transaction resynced.
   */
  public static void onRequestReceived(Transaction t, ProxyEvent e) {
    if (e.getReceivingBuffer() != null) {
      BodyBuffer buf = new BodyBuffer();
      buf.write2(e.getReceivingBuffer(), e.getReceivingBufferLength());
      t.requestBodySpool = buf;
      t.requestFlow.recordObservation(System.currentTimeMillis(), e.getReceivingBufferLength());
    }
    flushRequestBody(t);
    syncTransaction(t, e);
  }

  public static void appendResponseBody(Transaction t, ProxyEvent e, byte[] bytes, int length) {
    BodyBuffer responseBodySpool = t.responseBodySpool;
    if (responseBodySpool == null) responseBodySpool = t.responseBodySpool = new BodyBuffer();
    responseBodySpool.write2(bytes, length);
    t.responseFlow.recordObservation(System.currentTimeMillis(), length);
    // refresh the model at most once a second while the body arrives
    if (System.currentTimeMillis() - t.spoolMarker > 1000) {
      syncTransaction(t, e);
      t.spoolMarker = System.currentTimeMillis();
    }
  }

  /**
   * Response-side counterpart of onRequestReceived, replacing and committing the response spool.
   */
  public static void onResponseReceived(Transaction t, ProxyEvent e) {
    if (e.getReceivingBuffer() != null) {
      BodyBuffer buf = new BodyBuffer();
      buf.write2(e.getReceivingBuffer(), e.getReceivingBufferLength());
      t.responseBodySpool = buf;
      t.responseFlow.recordObservation(System.currentTimeMillis(), e.getReceivingBufferLength());
    }
    flushResponseBody(t);
    syncTransaction(t, e);
  }

  public static void onWebSocketEstablished() {
  }

  public static void onClientWebSocketMessage(Transaction t, WebSocketMessage m) {
    t.addClientWebSocketMessage(m);
  }

  public static void onServerWebSocketMessage(Transaction t, WebSocketMessage m) {
    t.addServerWebSocketMessage(m);
  }

  /**
   * The note goes on the event first, so the sync right after moves it into the transaction's
   * notes.
   */
  public static void onRequestParsingAborted(Transaction t, ProxyEvent e) {
    e.addToListAttribute("com.xk72.charles.NOTES", "Parsing of client WebSocket messages aborted due to invalid protocol or oversized content");
    syncTransaction(t, e);
  }

  public static void onResponseParsingAborted(Transaction t, ProxyEvent e) {
    e.addToListAttribute("com.xk72.charles.NOTES", "Parsing of server WebSocket messages aborted due to invalid protocol or oversized content");
    syncTransaction(t, e);
  }

  /**
   * Both spools are committed here as well, so body bytes reach the transaction even if no
   * received callback ran. A closed channel adds its note before the sync so it lands in the
   * transaction. The channel is cleared only after that final sync.
   */
  public static void onTransactionComplete(Transaction t, ProxyEvent e) {
    flushRequestBody(t);
    flushResponseBody(t);
    if (e.getInterruptableChannel() != null && e.getInterruptableChannel().isClosed()) {
      e.addToListAttribute("com.xk72.charles.NOTES", "Transaction was manually terminated");
    }
    syncTransaction(t, e);
    t.clearChannel();
  }

  /**
   * Commits the spool, and only an in-memory spool has its bytes set as the request body; nothing
   * happens when no body was spooled.
   */
  private static void flushRequestBody(Transaction t) {
    BodyBuffer requestBodySpool = t.requestBodySpool;
    if (requestBodySpool != null) {
      requestBodySpool.commit();
      if (requestBodySpool.isInMemory()) {
        t.setRequestBody(requestBodySpool.getBytes());
      }
    }
  }

  /**
   * Response-side counterpart of flushRequestBody.
   */
  private static void flushResponseBody(Transaction t) {
    BodyBuffer responseBodySpool = t.responseBodySpool;
    if (responseBodySpool != null) {
      responseBodySpool.commit();
      if (responseBodySpool.isInMemory()) {
        t.setResponseBody(responseBodySpool.getBytes());
      }
    }
  }

}
