/*
 * Serves one file, once, over a loopback socket. The constructor binds a server socket on a free
 * port and getLocalPort reports that port. run accepts a single connection, answers it with a 200
 * response that carries the whole file, then closes the server socket. handleSocket reads and
 * discards the request headers before writing, and subclasses can override it to wrap the socket
 * first.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.HttpRequestWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

class MapLocalServer implements Runnable {
    private static final Logger logger = Logger.getLogger(MapLocalTool.class.getName() + ".MapLocalServerSocket");
    private File file;
    private ServerSocket serverSocket;

    public MapLocalServer(final File file) throws IOException {
        this.file = file;
        // Port 0 asks for any free port, the backlog is 10, and getByName(null) gives the loopback
        // address, so only local clients can connect.
        serverSocket = new ServerSocket(0, 10, InetAddress.getByName(null));
    }

    @Override
    public void run() {
        try {
            // Only one connection is accepted; the finally block closes the listener whether
            // serving succeeded or failed.
            handleSocket(serverSocket.accept());
        } catch (IOException e) {
            logger.log(Level.WARNING, e.toString(), e);
        } finally {
            try {
                serverSocket.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, e.toString(), e);
            }
        }
    }

    protected void handleSocket(final Socket socket) throws IOException {
        final ConnectionInput input = new ConnectionInput(socket.getInputStream());
        input.readHeaders();
        final long contentLength = file.length();
        String contentMimeType = MapLocalTool.mimeTypes.getContentType(file);
        // A file that the mime table types as application/octet-stream is sent as text/plain
        // instead.
        if (contentMimeType.equals("application/octet-stream")) contentMimeType="text/plain";

        final HttpFields responseFields = new HttpFields();
        responseFields.setResponseStatus(200, "OK");
        responseFields.addField("Content-Length", contentLength + "");
        responseFields.addField("Content-Type", contentMimeType);

        responseFields.addField("X-Charles-Map-Local", file.toString());

        final HttpRequestWriter output = new HttpRequestWriter(socket.getOutputStream());
        output.writeFields(responseFields, true);

        final FileInputStream inputStream = new FileInputStream(file);
        try {
            // The file is copied in 8 KB chunks until read returns -1, and the output is flushed
            // and closed before the socket is closed.
            final byte[] bytes = new byte[8*1024];
            int bytesRead = inputStream.read(bytes);
            while (bytesRead != -1) {
                output.write(bytes, 0, bytesRead);
                bytesRead = inputStream.read(bytes);
            }
            output.flush();
            output.close();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }

        socket.close();
    }

    public final int getLocalPort() {
        return serverSocket.getLocalPort();
    }
}
