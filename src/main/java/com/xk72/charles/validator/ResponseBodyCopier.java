package com.xk72.charles.validator;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

/**
 * Proxy listener that stores a copy of each received response buffer as an
 * attribute of the proxy event.
 */
final class ResponseBodyCopier extends ProxyAdapter {
  private AbstractValidator owner;

  ResponseBodyCopier(AbstractValidator validator) {
  }

  @Override
  public final void receivedResponse(ProxyEvent event) {
    byte[] responseBytes = event.getReceivingBuffer();
    int      bufferSize = event.getReceivingBufferLength();

    // Only the first bufferSize bytes are copied, so the stored body leaves out any unused tail of
    // the receiving buffer.
    byte[] responseBody = new byte[bufferSize];
    System.arraycopy(responseBytes, 0, responseBody, 0, bufferSize);

    event.setAttribute(AbstractValidator.RESPONSE_BODY_KEY, responseBody);
  }
}
