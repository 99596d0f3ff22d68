/*
 * Timer task that, when it fires, asks its listener to create a transaction for the stored event;
 * nothing happens if one already exists.
 */
package com.xk72.charles.model;

import com.app.proxy.ProxyEvent;

import java.util.TimerTask;

final class DelayedTransactionTask extends TimerTask {

  private ModelProxyListener listener;
  private ProxyEvent event;

  DelayedTransactionTask(ModelProxyListener listener, ProxyEvent event) {
    super();
    this.listener = listener;
    this.event = event;
  }

  public final void run() {
    listener.createTransaction(event);
  }

}
