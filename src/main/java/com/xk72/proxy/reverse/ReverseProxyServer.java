/*
 * Runs a reverse proxy that listens on one port and forwards every request to a fixed target host
 * and port, with interception switched on. Each connection gets a ReverseRequestHandler, which
 * aims the request at the target. The OriginalHostAdapter registered at construction maps
 * redirects and cookies back when rewriting is enabled.
 */
package com.xk72.proxy.reverse;

import com.app.proxy.ConnectionState;
import com.xk72.proxy.ssl.intercept.SslInterceptor;

import java.io.IOException;
import java.util.StringTokenizer;

public class ReverseProxyServer extends SslInterceptor {
   private String targetHost;
   /**
    * -1 stands for no explicit target port, which leaves the port out of rebuilt request URLs.
    */
   private int targetPort = -1;
   /**
    * Both flags start false, so by default responses are not rewritten and the Host header is
    * replaced.
    */
   private boolean rewriteEnabled;
   private boolean preserveHost;

   // each argument has the form listenPort:targetHost:targetPort
   public static void main(String[] args) throws IOException {
      String[] specs = args;
      int count = args.length;

      for(int i = 0; i < count; ++i) {
         String spec;
         StringTokenizer tokenizer;
         // Example: "8080:example.com:80" yields three tokens, so a server on 8080 forwards to
         // example.com port 80. Any other token count throws, with the spec as the message.
         if((tokenizer = new StringTokenizer(spec = specs[i], ":")).countTokens() != 3) {
            throw new IllegalArgumentException(spec);
         }

         int listenPort = Integer.parseInt(tokenizer.nextToken());
         String host = tokenizer.nextToken();
         int port = Integer.parseInt(tokenizer.nextToken());
         ReverseProxyServer server = new ReverseProxyServer();
         server.targetHost = host;
         server.targetPort = port;
         server.start(listenPort);
         System.out.println("Started reverse proxy from " + listenPort + " to " + host + ":" + port);
      }

   }

   public ReverseProxyServer() {
      this.setInterceptEnabled(true);
      this.addProxyListener(new OriginalHostAdapter(this, (byte)0));
   }

   @Override
   protected final ConnectionState createHandler() {
      return new ReverseRequestHandler(this);
   }

   public final String getTargetHost() {
      return this.targetHost;
   }

   public final void setTargetHost(String targetHost) {
      this.targetHost = targetHost;
   }

   public final int getTargetPort() {
      return this.targetPort;
   }

   public final void setTargetPort(int targetPort) {
      this.targetPort = targetPort;
   }

   public final boolean isPreserveHost() {
      return this.preserveHost;
   }

   public final void setPreserveHost(boolean preserveHost) {
      this.preserveHost = preserveHost;
   }

   public final boolean isRewriteEnabled() {
      return this.rewriteEnabled;
   }

   public final void setRewriteEnabled(boolean rewriteEnabled) {
      this.rewriteEnabled = rewriteEnabled;
   }
}
