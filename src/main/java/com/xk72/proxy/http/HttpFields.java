package com.xk72.proxy.http;

import com.app.proxy.Fields;
import com.app.proxy.ProxyException;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.LineSource;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The header of an HTTP/1 request or response: its first line (request line or status line) and
 * its fields, with the size it had on the wire and when it was received.
 */
public class HttpFields extends Fields {
    private static final long serialVersionUID = 1L;

    private String firstLine;
    private long rawSize;
    private long receiveTime;

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String line) {
        this.firstLine = line;
    }

    /** The first line split at blanks into at most three parts. */
    private String part(int index) {
        if (firstLine == null) {
            return null;
        }
        // The limit of 3 keeps the reason phrase whole: "HTTP/1.1 404 Not Found" gives "Not Found"
        // as the third part.
        String[] parts = firstLine.trim().split("\\s+", 3);
        return index < parts.length ? parts[index] : null;
    }

    private boolean isResponse() {
        // A status line starts with the version, a request line with the method.
        return firstLine != null && firstLine.startsWith("HTTP/");
    }

    public String getRequestMethod() {
        return part(0);
    }

    /** The request URI, or the CONNECT authority. */
    public String getRequestString() {
        return part(1);
    }

    public String getRequestProtocolVersion() {
        return part(2);
    }

    public String getResponseProtocolVersion() {
        return part(0);
    }

    /** The status code, or -1 when the first line has none. */
    public int getResponseStatus() {
        // On a request line part 1 is the URI, which usually does not parse, giving -1.
        String code = part(1);
        if (code == null) {
            return -1;
        }
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** @throws ProxyException when the first line is not a status line */
    public String getResponseStatusDescription() throws ProxyException {
        if (!isResponse()) {
            throw new ProxyException("Not a status line: " + firstLine);
        }
        return part(2);
    }

    public void setResponseStatus(String protocolVersion, int status, String description) {
        // Without a description there is no trailing blank: "HTTP/1.1 204".
        firstLine = protocolVersion + " " + status + (description != null ? " " + description : "");
    }

    /** An HTTP/1.1 status line. */
    public void setResponseStatus(int status, String description) {
        setResponseStatus("HTTP/1.1", status, description);
    }

    public void setConnect(String host, int port, String version) {
        // A negative port counts as unset and becomes 443: ("host", -1, "HTTP/1.1") gives "CONNECT
        // host:443 HTTP/1.1".
        firstLine = "CONNECT " + host + ":" + (port < 0 ? 443 : port) + " " + version;
    }

    /**
     * Sets the request line. With absolute the URI carries protocol, host and port (as sent to a
     * proxy); otherwise only the path and query.
     */
    public void setRequestFields(String method, String protocol, String host, int port, String uri, String protocolVersion, boolean absolute) {
        StringBuilder line = new StringBuilder();
        line.append(method).append(' ');
        if (absolute) {
            line.append(protocol).append("://").append(host);
            // A negative port is left out, so the scheme's default applies.
            if (port >= 0) {
                line.append(':').append(port);
            }
        }
        // A null or empty URI is sent as "/".
        line.append(uri != null && uri.length() > 0 ? uri : "/");
        if (protocolVersion != null) {
            line.append(' ').append(protocolVersion);
        }
        firstLine = line.toString();
    }

    /**
     * The HTTP version of the message, from the status line of a response or the request line of
     * a request: 1.1 for "HTTP/1.1". A request without a version is HTTP/0.9.
     */
    public double getHttpVersion() {
        String version = isResponse() ? getResponseProtocolVersion() : getRequestProtocolVersion();
        if (version == null) {
            // A request line without a version, such as "GET /", or no first line at all, counts
            // as 0.9.
            return 0.9;
        }
        if (version.regionMatches(true, 0, "HTTP/", 0, 5)) {
            try {
                // "HTTP/1.1" gives 1.1 and "HTTP/2" gives 2.0.
                return Double.parseDouble(version.substring(5));
            } catch (NumberFormatException e) {
                // falls through
            }
        }
        // Version text that cannot be read counts as 1.0.
        return 1.0;
    }

    public long getRawSize() {
        return rawSize;
    }

    public void setRawSize(long rawSize) {
        this.rawSize = rawSize;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * Reads the first line and then the fields.
     */
    @Override
    public void read(LineSource in) {
        readFirstLine(in);
        super.read(in);
    }

    /**
     * Reads the first line, skipping blank lines before it, and notes the time it arrived.
     */
    protected void readFirstLine(LineSource in) {
        try {
            String line;
            do {
                line = in.readLine();
                // The stream ended before any non-blank line.
                if (line == null) {
                    throw new EOFException("EOF reading HTTP headers");
                }
            } while (line.length() == 0);
            firstLine = line;
            // The time the first line arrived, not when the whole header was read.
            receiveTime = System.currentTimeMillis();
        } catch (IOException e) {
            // This method declares no IOException, so the exception is rethrown unchecked and
            // unchanged.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void write(ByteArrayOutputStream baos) throws IOException {
        // Without this, an empty header would still write its field terminator.
        if (isEmpty()) {
            return;
        }
        writeFirstLine(baos);
        super.write(baos);
    }

    protected void writeFirstLine(ByteArrayOutputStream out) throws IOException {
        if (firstLine != null) {
            out.write(ConnectionInput.toBytes(firstLine));
            out.write(crlf);
        }
    }

    /** A header with neither a first line nor fields is written as nothing. */
    protected boolean isEmpty() {
        return firstLine == null && getFieldCount() == 0;
    }

    @Override
    public HttpFields clone() {
        HttpFields clone = new HttpFields();
        clone.firstLine = firstLine;
        clone.rawSize = rawSize;
        clone.receiveTime = receiveTime;
        // The lists are copied so that adding or removing fields on the clone leaves this header
        // as it is.
        clone.fieldNames = new ArrayList<>(fieldNames);
        clone.fieldValues = new ArrayList<>(fieldValues);
        return clone;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass undeclared. The return type only lets
        // callers write "throw".
        throw (T) thrown;
    }
}
