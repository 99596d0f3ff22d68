/*
 * Holds one intercepted request or response while the user decides what to do with it, plus three
 * flags the proxy thread reads once completed is set. The button listeners and BreakpointFirer set
 * cancelled or aborted first and completed last. They do this while holding the hit's lock and
 * then call notifyAll. Each completed change is pushed to the registered change listeners.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.model.Transaction;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class BreakpointHit {
  private static int REQUEST_KIND = 1;
  private static int RESPONSE_KIND = 2;

  /**
   * Created on the first addChangeListener call; until then fireStateChanged does nothing.
   */
  private transient EventListenerList listenerList;
  private transient ChangeEvent changeEvent;

  private Transaction transaction;
  private boolean completed;
  private boolean cancelled;
  private boolean aborted;
  /**
   * 1 for a request hit and 2 for a response hit, as BreakpointsFilter passes them.
   */
  private int kind;

  public BreakpointHit(Transaction transaction, int kind) {
    this.kind = kind;
    this.transaction = transaction;
  }

  public final synchronized void addChangeListener(ChangeListener listener) {
    if (listenerList == null) {
      listenerList = new EventListenerList();
    }

    listenerList.add(ChangeListener.class, listener);
  }

  public final synchronized void removeChangeListener(ChangeListener listener) {
    if (listenerList != null)
       listenerList.remove(ChangeListener.class, listener);
  }

  private void fireStateChanged() {
    if (listenerList == null) {
      return;
    }
    Object[] listeners = listenerList.getListenerList();
    // EventListenerList stores class and listener pairs side by side, so stepping by two from the
    // end visits the listeners in reverse order of registration. One ChangeEvent is built on first
    // use and shared by later calls.
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==ChangeListener.class) {
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }
        ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
      }
    }
  }

  public String toString() {
    if (transaction != null) {
      return transaction.toString();
    }
    return "Unknown";
  }

  public final boolean isCompleted() {
    return completed;
  }

  public final void setCompleted(boolean requestCompleted) {
    completed = true;
    fireStateChanged();
  }

  public final Transaction getTransaction() {
    return transaction;
  }

  private void setTransaction(Transaction transaction) {
    this.transaction = transaction;
  }

  public final int getKind() {
    return kind;
  }

  private void setKind(int kind) {
    this.kind = kind;
  }

  /**
   * A completed hit is shown as a plain transaction, no longer as an editor.
   */
  public final boolean isTransactionView() {
    return completed;
  }

  public final boolean isCancelled() {
    return cancelled;
  }

  public final void setCancelled(boolean requestCancelled) {
    cancelled = true;
  }

  public final boolean isAborted() {
    return aborted;
  }

  public final void setAborted(boolean requestAborted) {
    aborted = true;
  }
}
