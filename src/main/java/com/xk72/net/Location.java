package com.xk72.net;

import java.util.Objects;

/**
 * A location, or a pattern for locations: protocol, host, port, path and query. In a pattern a
 * missing (null or empty) part matches anything, and host, port, path and query may use the
 * wildcards '*' (any run of characters) and '?' (any one character).
 */
public class Location implements Cloneable {
    /**
     * Null means the part is not set. The port is kept as a string, so a pattern such as "80*" can
     * be stored.
     */
    private String protocol;
    private String host;
    private String port;
    private String path;
    private String query;

    public Location() {
    }

    /**
     * Parses a pattern of the form [protocol://]host[:port][/path][?query].
     */
    public Location(String pattern) {
        // Parts absent from the pattern stay null.
        parse(pattern);
    }

    public Location(String protocol, String host) {
        this(protocol, host, (String) null, null, null);
    }

    public Location(String protocol, String host, int port) {
        this(protocol, host, portString(port), null, null);
    }

    public Location(String protocol, String host, String port) {
        this(protocol, host, port, null, null);
    }

    public Location(String protocol, String host, int port, String path) {
        this(protocol, host, portString(port), path, null);
    }

    public Location(String protocol, String host, int port, String path, String query) {
        this(protocol, host, portString(port), path, query);
    }

    public Location(String protocol, String host, String port, String path, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    /** A negative port means no port. */
    private static String portString(int port) {
        return port < 0 ? null : String.valueOf(port);
    }

    /**
     * Parses a URL such as "http://example.com:8080/a?b=1" into a location; null gives null.
     */
    public static Location parseURL(String url) {
        if (url == null) {
            return null;
        }
        Location location = new Location();
        location.parse(url);
        return location;
    }

    private void parse(String s) {
        if (s == null) {
            return;
        }
        // The query is cut off before the path is looked for, so "a.com?x=/y" has query "x=/y" and
        // no path.
        s = s.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            // "://a.com" leaves the protocol null rather than empty.
            protocol = emptyToNull(s.substring(0, scheme));
            s = s.substring(scheme + 3);
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            // Unlike the other parts, the query may be empty: "a.com?" gives query "".
            query = s.substring(q + 1);
            s = s.substring(0, q);
        }
        int slash = s.indexOf('/');
        if (slash >= 0) {
            // The path keeps its leading slash, e.g. "/a".
            path = s.substring(slash);
            s = s.substring(0, slash);
        }
        if (s.startsWith("[") && s.indexOf(']') > 0) {
            // a bracketed IPv6 host keeps its colons
            int end = s.indexOf(']');
            if (s.startsWith(":", end + 1)) {
                // "[::1]:8080" gives host "[::1]" with its brackets kept, and port "8080".
                port = emptyToNull(s.substring(end + 2));
            }
            s = s.substring(0, end + 1);
        } else {
            int colon = s.indexOf(':');
            // more than one colon is a bare IPv6 address without a port
            if (colon >= 0 && s.indexOf(':', colon + 1) < 0) {
                // "a.com:" gives a null port.
                port = emptyToNull(s.substring(colon + 1));
                s = s.substring(0, colon);
            }
        }
        host = emptyToNull(s);
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * The same location without path and query.
     */
    public Location toHostPattern() {
        return new Location(protocol, host, port, null, null);
    }

    /**
     * protocol://host:port followed by path and ?query: every part is written, empty when not set.
     */
    public String toCanoncialString() {
        StringBuilder sb = new StringBuilder();
        // "://" and ':' are always written, so a location with only host "a.com" gives
        // "://a.com:". toPattern relies on this form.
        sb.append(protocol != null ? protocol : "").append("://").append(host != null ? host : "");
        sb.append(':').append(port != null ? port : "");
        sb.append(path != null ? path : "");
        if (query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }

    @Override
    public Location clone() {
        try {
            // A shallow copy is enough, since every field is an immutable String.
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        Location other = (Location) o;
        // Exact and case-sensitive, unlike LocationMatcher, so a "*" part and a null part are not
        // equal.
        return Objects.equals(protocol, other.protocol) && Objects.equals(host, other.host) && Objects.equals(port, other.port)
                && Objects.equals(path, other.path) && Objects.equals(query, other.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, host, port, path, query);
    }

    /**
     * [protocol://]host[:port][path][?query], leaving out the parts that are not set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        if (port != null) {
            sb.append(':').append(port);
        }
        if (path != null) {
            sb.append(path);
        }
        if (query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }
}
