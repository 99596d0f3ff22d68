package com.xk72.proxy.http2;

import com.app.proxy.ProxyEvent;

/**
 * An event listener that forwards events to the http 2 handler.
 */
final class HandlerEventListener implements ProxyEventListener
{
   HandlerEventListener(final Http2ProxyHandler handler)
   {
      this.handler = handler;
   }

   /**
    * Every event goes to the handler's push promise check; nothing else is done.
    */
   @Override
   public final void handle(final ProxyEvent event)
   {
      handler.markPushPromiseDisabled(event);
   }

   private Http2ProxyHandler handler;
}
