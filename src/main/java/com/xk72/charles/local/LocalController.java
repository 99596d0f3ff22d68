package com.xk72.charles.local;

import com.app.proxy.OrderedProxyListener;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;

/**
 * Answers requests for local.charles itself: each one is sent to a LocalStaticServer started for
 * it on a loopback port. A request for /quit also exits the program once it has been answered.
 */
public final class LocalController extends ProxyAdapter implements OrderedProxyListener {

   @Override
   public final void receivedRequestURL(ProxyEvent event) {
      // Only requests for local.charles itself are handled; any other host leaves the event
      // unchanged.
      if (!"local.charles".equals(event.getHost())) {
         return;
      }
      try {
         LocalStaticServer server = new LocalStaticServer(event);
         Thread thread = new Thread(server, "local.charles " + event.getPath());
         // A daemon thread, so a server still waiting for its request does not keep the JVM alive.
         thread.setDaemon(true);
         thread.start();
         // A null host name gives the loopback address, so the request goes to the server just
         // started on this machine.
         event.setRemoteAddress(InetAddress.getByName((String) null));
         event.setRemotePort(server.getPort());
         if ("/quit".equals(event.getPath())) {
            Thread quit = new Thread(new GitHubSettingsPanel(this), "local.charles quit");
            quit.start();
         }
      } catch (IOException e) {
         // If the server cannot be set up, the event's remote address and port stay as they were.
         LocalLog.logger.log(Level.WARNING, e.toString(), e);
      }
   }

   /**
    * Runs just after the listener that maps *.local.charles to this machine.
    */
   @Override
   public final int getOrder() {
      return Integer.MIN_VALUE + 1;
   }
}
