package com.renleto.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The result of a ResourceFetcher fetch: the open connection and its status (304 when the
 * resource did not change).
 */
public final class ConnectionWrapper {
    private final URLConnection connection;
    private final int status;

    private ConnectionWrapper(URLConnection connection, int status) {
        this.connection = connection;
        this.status = status;
    }

    /**
     * The byte argument is ignored.
     */
    ConnectionWrapper(URLConnection connection, int status, byte unused) {
        this(connection, status);
    }

    public URLConnection getConnection() {
        return connection;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 304 is HTTP Not Modified: the copy from the earlier fetch is still current.
     */
    public boolean isNotModified() {
        return status == 304;
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    /** The Last-Modified time, or 0 when not known. */
    public long getLastModified() {
        return connection.getLastModified();
    }

    public String getETag() {
        // Null when the response carries no ETag header.
        return connection.getHeaderField("ETag");
    }
}
