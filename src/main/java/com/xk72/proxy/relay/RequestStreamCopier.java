/*
 * Copies a request body from the client to the server. After each chunk it updates the event's
 * running request size and passes the chunk to the connector's listeners.
 */
package com.xk72.proxy.relay;

import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.io.StreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestStreamCopier extends StreamCopier {
  private static final Logger LOGGER = Logger.getLogger("com.xk72.proxy.server.RequestStreamCopier");
  private final ProxyConnector handler;
  private final ProxyEvent event;

  public RequestStreamCopier(InputStream in, OutputStream out,
                             ProxyConnector handler, ProxyEvent event)
  {
    super(in, out);
    this.handler = handler;
    this.event = event;
  }

  @Override
  protected void onData(byte[] buf, int length, int total) {
    // total is the cumulative byte count, so after chunks of 100 and 50 bytes the request size
    // reads 150.
    this.event.setRequestSize(total);

    try {
      this.handler.fireReceivingRequestBody(this.event, buf, length);
    } catch (ProxyException e) {
      // A listener failure is logged and not rethrown, so copying continues.
      LOGGER.log(Level.WARNING, e.toString(), e);
    }

  }
}
