/*
 * Pauses matching requests and responses until the user acts on them in the breakpoints window.
 * update splits the enabled breakpoints that have a location into request and response lists. At
 * header time a matching event is marked and its body buffered. When the full message arrives, a
 * marked event becomes a BreakpointHit that goes to the tool, and the proxy thread blocks until
 * the hit completes. After that, Execute copies the edited transaction back into the event, Cancel
 * leaves the event as received, and Abort throws a ProxyException.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionEventHelper;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.LocationMatcher;
import com.app.proxy.AuthInfoProvider;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class BreakpointsFilter extends ProxyAdapter implements CharlesToolFilter {
  private final BreakpointsTool tool;

  private static final String ATTRIBUTE_KEY = "Mark of the Breakpoint filter";

  /**
   * Each update call replaces both lists with new ones rather than changing them in place.
   */
  private List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> requestBreakpoints;
  private List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> responseBreakpoints;

  public BreakpointsFilter(BreakpointsTool tool) {
    this.tool = tool;
  }

  public final void update(Configuration configuration) {
    BreakpointsTool.BreakpointsConfiguration config = (BreakpointsTool.BreakpointsConfiguration)configuration;

    requestBreakpoints = new ArrayList<BreakpointsTool.BreakpointsConfiguration.Breakpoint>();
    responseBreakpoints = new ArrayList<BreakpointsTool.BreakpointsConfiguration.Breakpoint>();

    for (BreakpointsTool.BreakpointsConfiguration.Breakpoint bkpnt : config.getBreakpoints()) {
      // A breakpoint with both the request and the response flag goes into both lists.
      if (bkpnt.isEnabled() && (bkpnt.getLocation() != null)) {
        if (bkpnt.isRequest()) {
          requestBreakpoints.add(bkpnt);
        }
        if (bkpnt.isResponse()) {
          responseBreakpoints.add(bkpnt);
        }
      }
    }
  }

  public int getOrder() {
    return 2147483646;
  }

  /**
   * Writes the user's edits back into the event. For a request hit, the header's request line is
   * first rebuilt from the edited method, protocol, host, port, file and version. The transaction
   * is then copied to the event, and the edited body replaces the receiving buffer; a null body
   * gives a null buffer of length 0.
   */
  private static void fillReceivingBuffer(BreakpointHit breakpoint, ProxyEvent event) {
    Transaction transaction = breakpoint.getTransaction();
    byte[] body = null;
    // kind 1 is a request breakpoint, anything else a response breakpoint
    if (breakpoint.getKind() == 1) {
      // The request line is built from the edited transaction, with the absolute flag when the
      // source reports an absolute request line for this host and protocol.
      boolean absolute_URI = false;
      ProxyAware ctx = (ProxyAware)event.getSource();
      if (ctx instanceof AuthInfoProvider) {
        absolute_URI = ((AuthInfoProvider)ctx).useExternalProxy(event.getHost(), event.getProtocol());
      }
      HttpFields headers = (HttpFields)transaction.getRequestHeader();
      headers.setRequestFields(transaction.getMethod(), transaction.getProtocol(), transaction.getHost(), transaction.getPort(), transaction.getFile(), transaction.getProtocolVersion(), absolute_URI);
      body = transaction.getRequestBody();
    } else {
      body = transaction.getResponseBody();
    }
    TransactionEventHelper.copyTransactionToEvent(transaction, event);

    if (body != null) {
      event.setReceivingBuffer(body);
      event.setReceivingBufferLength(body.length);
    } else {
      event.setReceivingBuffer(null);
      event.setReceivingBufferLength(0);
    }
  }

  /**
   * A location match counts straight away when its breakpoint has no scheme. Otherwise the event's
   * method must equal the scheme, ignoring case: a match with scheme "post" fires for a POST event
   * but not a GET. The first match that qualifies returns true.
   */
  private static boolean matchesBreakpoint(ProxyEvent event, List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> breakpoints) {
    Collection<BreakpointsTool.BreakpointsConfiguration.Breakpoint> matches = LocationMatcher.findAllMatches(event.toLocation(), breakpoints);
    if (!matches.isEmpty()) {
      for (BreakpointsTool.BreakpointsConfiguration.Breakpoint bkpnt : matches) {
        if (bkpnt.getScheme() != null && bkpnt.getScheme().length() > 0) {
          if (event.getMethod() != null && event.getMethod().equalsIgnoreCase(bkpnt.getScheme())) {
            return true;
          }
        } else {
          return true;
        }
      }
    }
    return false;
  }

  public final void receivedRequestHeader(ProxyEvent event) {
    if (matchesBreakpoint(event, requestBreakpoints)) {
      // The mark carries the match from header time to receivedRequest, and only marked events are
      // stopped there.
      markEvent(event);
      // Buffering gives receivedRequest the whole body through getReceivingBuffer.
      event.setBufferRequestBody();
    }
  }

  public final void receivedRequest(ProxyEvent event) throws ProxyException {
    if (isMarked(event)) {
      // Removing the mark first means a later callback on the same event no longer sees it.
      unmarkEvent(event);
      Transaction transaction = new Transaction();
      TransactionEventHelper.copyEventToTransaction(transaction, event);
      transaction.setRequestBody(event.getReceivingBuffer());
      BreakpointHit breakpoint = new BreakpointHit(transaction, 1);
      tool.dispatchBreakpoint(breakpoint);
      // Blocks this proxy thread until a button or a headless BreakpointFirer marks the hit
      // completed.
      awaitDecision(breakpoint);
      // Abort wins over cancel. A cancelled hit returns without touching the event, so the request
      // goes on as received.
      if (breakpoint.isCancelled() || breakpoint.isAborted()) {
        if (breakpoint.isAborted()) {
          throw new ProxyException("Request aborted by breakpoint");
        }
        return;
      }
      fillReceivingBuffer(breakpoint, event);
    }
  }

  public final void receivedResponseHeader(ProxyEvent event) {
    if (matchesBreakpoint(event, responseBreakpoints)) {
      // Marked the same way as requests; the response body is buffered and requested in decoded
      // form.
      markEvent(event);
      event.setBufferResponseBody();
      event.setWantResponseBodyDecoded();
    }
  }

  public final void receivedResponse(ProxyEvent event) throws ProxyException {
    if (isMarked(event)) {
      unmarkEvent(event);
      Transaction transaction = new Transaction();
      TransactionEventHelper.copyEventToTransaction(transaction, event);
      transaction.setResponseBody(event.getReceivingBuffer());
      BreakpointHit breakpoint = new BreakpointHit(transaction, 2);
      tool.dispatchBreakpoint(breakpoint);
      awaitDecision(breakpoint);
      if (breakpoint.isCancelled() || breakpoint.isAborted()) {
        if (breakpoint.isAborted()) {
          throw new ProxyException("Response aborted by breakpoint");
        }
        return;
      }
      fillReceivingBuffer(breakpoint, event);
    }
  }

  /**
   * Checks isCompleted in a loop instead of waiting once, so a wakeup before completion waits
   * again. The lock is the hit itself, the same one the button listeners and BreakpointFirer take
   * before notifyAll.
   */
  private static void awaitDecision(BreakpointHit breakpoint) {
    synchronized (breakpoint) {
      while (!breakpoint.isCompleted()) {
        try {
          breakpoint.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  private static void markEvent(ProxyEvent event) {
    event.setAttribute(ATTRIBUTE_KEY, Boolean.TRUE);
  }

  private static void unmarkEvent(ProxyEvent event) {
    event.removeAttribute(ATTRIBUTE_KEY);
  }

  private static boolean isMarked(ProxyEvent event) {
    return Boolean.TRUE.equals(event.getAttribute(ATTRIBUTE_KEY));
  }
}
