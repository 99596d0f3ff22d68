/*
 * Serves one HTTP response on a loopback socket bound to a port the system picks. Callers read
 * getPort to learn where to connect, and run then accepts a single connection. The response
 * depends on the path of the proxy event given to the constructor. For /crossdomain.xml the file
 * is served from the classpath under /log/static; any other path gets a 200 text/plain reply with
 * no body. The server socket is closed after that one exchange.
 */
package com.xk72.charles.local;

import com.xk72.charles.repeat.FileCopier;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;
import com.renleto.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.activation.MimetypesFileTypeMap;

import lombok.SneakyThrows;

final class LocalStaticServer implements Runnable {
   private ProxyEvent event;
   private final ServerSocket serverSocket;
   private final MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();

   public LocalStaticServer(ProxyEvent event) throws IOException {
      this.event = event;
      // Port 0 lets the system choose a free port, the backlog is 10, and a null host name
      // resolves to the loopback address.
      this.serverSocket = new ServerSocket(0, 10, InetAddress.getByName((String)null));
   }

   // Answers a single connection on the loopback port, then closes the server socket.
   @Override
   @SneakyThrows
   public final void run() {
      try (Socket socket = this.serverSocket.accept();
           ConnectionInput input = new ConnectionInput(socket.getInputStream());
           HttpRequestWriter writer = new HttpRequestWriter(socket.getOutputStream())) {
         if (this.event.getPath().equals("/crossdomain.xml")) {
            // The empty map means no placeholders are replaced for this file.
            this.serveStaticFile("/crossdomain.xml", new HashMap(), writer);
         } else {
            HttpFields fields = new HttpFields();
            fields.setResponseStatus(200, "OK");
            fields.addField("Content-Type", "text/plain");
            fields.addField("Connection", "close");
            writer.writeFields(fields, true);
         }

         writer.flush();
      } catch (IOException e) {
         LocalLog.logger.log(Level.WARNING, e.toString(), (Throwable)e);
      } finally {
         try {
            // Closing the socket in finally ensures no second connection is accepted, even when
            // the exchange failed.
            this.serverSocket.close();
         } catch (IOException e) {
            LocalLog.logger.log(Level.WARNING, e.toString(), (Throwable)e);
         }
      }
   }

   @SneakyThrows
   private void serveStaticFile(String path, Map<String, String> variables, HttpRequestWriter writer) {
      HttpFields fields = new HttpFields();
      String text = null;

      // Example: the path /crossdomain.xml resolves to the resource /log/static/crossdomain.xml. A
      // missing resource gives a null stream and a 404 response with no body.
      try (InputStream in = this.getClass().getResourceAsStream("/log/static" + path)) {
         if (in == null) {
            fields.setResponseStatus(404, "Not Found");
         } else {
            String contentType = this.mimeTypes.getContentType(path);
            fields.setResponseStatus(200, "OK");
            fields.addField("Content-Type", contentType);
            // Only text types are read into a string for substitution; other types are copied as
            // raw bytes below.
            if (contentType.startsWith("text/")) {
               text = FileCopier.readString(in, "UTF-8");

               // Substitute ${name} placeholders with the given values.
               for (String name : variables.keySet()) {
                  // Example: with variables {port=8888}, each ${port} in the file becomes 8888.
                  text = Strings.replace(text, "${" + name + "}", variables.get(name));
               }
            }
         }
         fields.addField("Connection", "close");
         writer.writeFields(fields, true);
         if (text != null) {
            writer.writeString(text);
         } else if (in != null) {
            // Reached only for a found resource that is not text, and it is copied in 8 KB chunks.
            byte[] buffer = new byte[8192];

            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
               writer.write(buffer, 0, read);
            }
         }
      }
   }

   public final int getPort() {
      // Callers need this value before connecting, because the port is chosen when the socket
      // binds.
      return this.serverSocket.getLocalPort();
   }
}
