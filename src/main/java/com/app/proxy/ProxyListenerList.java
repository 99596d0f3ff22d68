/*
 * Calls every listener on the caller's thread for each callback. Because the synchronized mutators
 * swap in a new list, a dispatch loop keeps the snapshot it started with, so a listener added or
 * removed during a callback takes effect from the next event. An exception thrown by one listener
 * ends the loop, and the listeners after it are not called for that event.
 */
package com.app.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Forwards every event to the registered listeners in order.
 * Adding or removing a listener replaces the list with a modified copy, so the
 * dispatch methods can iterate without locking.
 */
public class ProxyListenerList implements ProxyListener {

  public ProxyListenerList() {
    listeners = new ArrayList<>();
  }

  public synchronized void addListener(ProxyListener listener) {
    // we have to make a copy to avoid breaking iterators
    List<ProxyListener> copy = new ArrayList<>(listeners);
    // Plain listeners go at the end, after any ordered ones already present.
    copy.add(listener);
    listeners = copy;
  }

  /**
   * Inserts the listener before the first ordered listener with a higher order, so lower orders
   * are called first.
   */
  public synchronized void addOrderedListener(OrderedProxyListener listener) {
    List<ProxyListener> copy = new ArrayList<>(listeners);
    int i = 0;
    // Neither an unordered listener nor an equal order stops the scan, so a new listener goes
    // after existing ones with the same order. Example: orders [1, unordered, 5] with a new order
    // 3 pass indices 0 and 1, stop at 5, and insert at index 2, giving [1, unordered, 3, 5].
    while (i < copy.size() && !(copy.get(i) instanceof OrderedProxyListener && ((OrderedProxyListener) copy.get(i)).getOrder() > listener.getOrder())) {
      i++;
    }
    copy.add(i, listener);
    listeners = copy;
  }

  public final synchronized void removeListener(ProxyListener listener) {
    // we have to make a copy to avoid breaking iterators
    List<ProxyListener> copy = new ArrayList<>(listeners);
    // Removes only the first equal entry; an absent listener leaves the contents unchanged.
    copy.remove(listener);
    listeners = copy;
  }

  private boolean hasListener(ProxyListener listener) {
    return listeners.contains(listener);
  }

  @Override
  public void transactionComplete(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.transactionComplete(proxyEvent);
  }

  @Override
  public void transactionConnect(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.transactionConnect(proxyEvent);
  }

  @Override
  public void cancelTransaction(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.cancelTransaction(proxyEvent);
  }

  @Override
  public void receivedRequest(ProxyEvent proxyEvent) throws ProxyException {
    // A ProxyException from one listener propagates at once, so later listeners do not see this
    // request.
    for (ProxyListener listener : listeners)
      listener.receivedRequest(proxyEvent);
  }

  @Override
  public void receivedRequestAddress(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.receivedRequestAddress(proxyEvent);
  }

  @Override
  public void receivedRequestHeader(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.receivedRequestHeader(proxyEvent);
  }

  @Override
  public void receivedRequestURL(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.receivedRequestURL(proxyEvent);
  }

  @Override
  public void receivedResponse(ProxyEvent proxyEvent) throws ProxyException {
    // As with requests, a ProxyException here skips the remaining listeners.
    for (ProxyListener listener : listeners)
      listener.receivedResponse(proxyEvent);
  }

  @Override
  public void receivedResponseHeader(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.receivedResponseHeader(proxyEvent);
  }

  @Override
  public void receivingRequestBody(ProxyEvent proxyEvent, byte[] bytes, int i) {
    // Every listener gets the same array reference and count, so each sees the same buffer.
    for (ProxyListener listener : listeners)
      listener.receivingRequestBody(proxyEvent, bytes, i);
  }

  @Override
  public void receivingResponseBody(ProxyEvent proxyEvent, byte[] bytes, int i) {
    for (ProxyListener listener : listeners)
      listener.receivingResponseBody(proxyEvent, bytes, i);
  }

  @Override
  public void webSocketEstablished(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.webSocketEstablished(proxyEvent);
  }

  @Override
  public void receivingRequestWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketRequestMessage) {
    for (ProxyListener listener : listeners)
      listener.receivingRequestWebSocketMessage(proxyEvent, webSocketRequestMessage);
  }

  @Override
  public void receivingResponseWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketResponseMessage) {
    for (ProxyListener listener : listeners)
      listener.receivingResponseWebSocketMessage(proxyEvent, webSocketResponseMessage);
  }

  @Override
  public void requestWebSocketMessageParsingAborted(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.requestWebSocketMessageParsingAborted(proxyEvent);
  }

  @Override
  public void responseWebSocketMessageParsingAborted(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.responseWebSocketMessageParsingAborted(proxyEvent);
  }

  @Override
  public void transactionException(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.transactionException(proxyEvent);
  }

  @Override
  public void transactionBlocked(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.transactionBlocked(proxyEvent);
  }

  @Override
  public void resolvingRemote(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.resolvingRemote(proxyEvent);
  }

  @Override
  public void connectingToRemote(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.connectingToRemote(proxyEvent);
  }

  @Override
  public void connectedToRemote(ProxyEvent proxyEvent) {
    for (ProxyListener listener : listeners)
      listener.connectedToRemote(proxyEvent);
  }

  /**
   * Replaced as a whole by the synchronized mutators and not modified after that; the dispatch
   * methods read it without locking.
   */
  protected List<ProxyListener> listeners;
}
