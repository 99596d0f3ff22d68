/*
 * Turns the proxy's callbacks for one request into a Transaction node in the session model. The
 * Transaction is kept as an attribute on the ProxyEvent. createTransaction makes it and adds it to
 * the session once. Most later callbacks fetch it through resolveTransaction and pass it to
 * TransactionEventHelper. cancelTransaction swaps it for a marker, so later callbacks and
 * creations are skipped. Subclasses supply the session through getSession. Creation and
 * cancellation both synchronize on the event, so the two cannot interleave.
 */
package com.xk72.charles.model;

import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.renleto.util.BackgroundTasks;

public abstract class ModelProxyListener implements ProxyListener {

  /**
   * Attribute key under which the event carries its Transaction or the cancel marker.
   */
  private static final String TRANSACTION_ATTRIBUTE = "com.xk72.charles.model.Transaction";
  // marks an event whose transaction has been cancelled
  private static final Object NO_TRANSACTION = new Object();
  /**
   * Delay in milliseconds before a CONNECT request gets a transaction, if no other callback has
   * made one by then.
   */
  private static final long EXPIRE_DELAY_MS = 2500L;

  /**
   * Returns the event's transaction, or null if none was created or it was cancelled. For a tunnel
   * whose transaction sits in a different session, or in none, it builds a fresh transaction in
   * the current session and notes that earlier body content is missing. It stores the new
   * transaction on the event so later callbacks find it directly.
   */
  private Transaction resolveTransaction(ProxyEvent request) {
    Object attribute;
    Transaction transaction;
    // The marker is checked before the cast, because the shared Object would fail a cast to
    // Transaction.
    if ((attribute = request.getAttribute(TRANSACTION_ATTRIBUTE)) == NO_TRANSACTION) return null;
    // Non-tunnel requests keep their transaction even if the current session has changed.
    if ((transaction = (Transaction) attribute) == null || !request.isTunnel()) return transaction;
    // a tunneled transaction that belongs to another session is replaced by a new one in the current session
    Session requestSession = getSession();
    // Null here means the transaction has no Session ancestor any more, which selects the first
    // note below.
    Session transactionSession = findSession(transaction);
    if (requestSession == transactionSession) return transaction;
    // we need to create a new transaction
    transaction =  new Transaction(request.getInterruptableChannel());
    request.setAttribute(TRANSACTION_ATTRIBUTE, transaction);
    String note;
    if (transactionSession == null) note = "Transaction began prior to session being cleared, body content transmitted before the session clear has not been captured";
    else note = "Transaction began in another session, body content transmitted prior to this session starting has not been captured";
    // The note waits on the event until the copy below joins it into the transaction's notes.
    request.addToListAttribute("com.xk72.charles.NOTES", note);
    TransactionEventHelper.copyEventToTransaction(transaction, request);
    requestSession.addToModel(transaction);
    return transaction;
  }

  /**
   * Walks up the parent chain to the nearest Session ancestor; returns null if the chain ends
   * without one.
   */
  private static Session findSession(Transaction transaction) {
    ModelNode node = transaction.getParent();
    while (node != null) {
      if (node instanceof Session) return (Session) node;
      node = node.getParent();
    }
    return null;
  }

  protected abstract Session getSession();

  /**
   * Creates at most one transaction per event. It returns at once when there is no session. Inside
   * the lock it does nothing if the attribute already holds a transaction or the cancel marker, so
   * repeat calls from receivedRequestURL, the delayed CONNECT task or transactionException are
   * harmless.
   */
  final void createTransaction(ProxyEvent request) {
    Session session = getSession();
    if (session == null) return;
    synchronized (request) {
      if (request.getAttribute(TRANSACTION_ATTRIBUTE) == null) {
        Transaction t = new Transaction(request.getInterruptableChannel());
        request.setAttribute(TRANSACTION_ATTRIBUTE, t);
        TransactionEventHelper.copyEventToTransaction(t, request);
        session.addToModel(t);
      }
    }
  }

  public void transactionConnect(ProxyEvent request) { }

  /**
   * Test events get a transaction at once. CONNECT requests get one only after the delay. Any
   * other request waits for receivedRequestURL.
   */
  public void receivedRequestAddress(ProxyEvent request) {
    if (request.getAttribute("SSLHttpProxyHandler.TEST_EVENT") != null) {
      createTransaction(request);
    }
    else if ("CONNECT".equals(request.getMethod())) {
      // a CONNECT request gets a transaction after a delay, unless one has been created by then
      BackgroundTasks.schedule(new DelayedTransactionTask(this, request), EXPIRE_DELAY_MS);
    }
  }

  public void receivedRequestURL(ProxyEvent request) {
    createTransaction(request);
  }

  /**
   * After the header is copied, the session is told this transaction may serve as a referer for
   * later requests.
   */
  public void receivedRequestHeader(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onRequestHeader(t, request);
    getSession().addAsReferer(t);
  }

  public void resolvingRemote(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onResolvingRemote(t, request);
  }

  public void connectingToRemote(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onConnectingToRemote(t, request);
  }

  public void connectedToRemote(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onConnectedToRemote(t, request);
  }

  public void receivingRequestBody(ProxyEvent request, byte[] buffer, int length) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.appendRequestBody(t, request, buffer, length);
  }

  public void receivedRequest(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onRequestReceived(t, request);
    // Links this request to a referer transaction when the session finds one.
    Transaction referer = getSession().findReferer(t);
    if (referer != null) getSession().addToReferer(t, referer);
  }

  public void receivedResponseHeader(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    // Referer bookkeeping is updated before the response header is copied in.
    getSession().maybeRemoveFromReferer(t);
    TransactionEventHelper.onResponseHeader(t, request);
  }

  public void receivingResponseBody(ProxyEvent request, byte[] bytes, int length) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.appendResponseBody(t, request, bytes, length);
  }

  public void receivedResponse(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onResponseReceived(t, request);
  }

  public void webSocketEstablished(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onWebSocketEstablished();
  }

  public void receivingRequestWebSocketMessage(ProxyEvent request, WebSocketMessage m) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onClientWebSocketMessage(t, m);
  }

  public void receivingResponseWebSocketMessage(ProxyEvent request, WebSocketMessage m) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onServerWebSocketMessage(t, m);
  }

  public void requestWebSocketMessageParsingAborted(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onRequestParsingAborted(t, request);
  }

  public void responseWebSocketMessageParsingAborted(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onResponseParsingAborted(t, request);
  }

  public void transactionComplete(ProxyEvent request) {
    Transaction t;
    if ((t = resolveTransaction(request)) == null) return;
    TransactionEventHelper.onTransactionComplete(t, request);
    getSession().maybeRemoveFromReferer(t);
  }

  /**
   * An exception can arrive before any transaction exists, so one is made first and then completed
   * like a normal transaction.
   */
  public void transactionException(ProxyEvent request) {
    createTransaction(request);
    transactionComplete(request);
  }

  public void transactionBlocked(ProxyEvent request) {
    // Blocked requests are recorded the same way as failed ones.
    transactionException(request);
  }

  /**
   * Sets the marker whether or not a transaction exists. A later createTransaction, including a
   * pending CONNECT task, is then skipped, and resolveTransaction returns null. An existing
   * transaction is taken out through its remove method. A second cancel changes nothing.
   */
  public void cancelTransaction(ProxyEvent request) {
    synchronized (request) {
      Object attribute;
      if ((attribute = request.getAttribute(TRANSACTION_ATTRIBUTE)) == null) {
        request.setAttribute(TRANSACTION_ATTRIBUTE, NO_TRANSACTION);
      }
      else if (attribute != NO_TRANSACTION) {
        Transaction t = (Transaction) attribute;
        request.setAttribute(TRANSACTION_ATTRIBUTE, NO_TRANSACTION);
        t.remove();
      }
    }
  }

}
