/*
 * Holds one header as raw name and value bytes plus a sensitive flag, and supplies US-ASCII byte
 * forms of the HTTP/2 pseudo-header names and some common header names.
 */
package com.xk72.proxy.http2;

import java.nio.charset.Charset;

public final class HeaderEntry {
    public static final Charset CHARSET = Charset.forName("US-ASCII");
    public static final byte[] METHOD_NAME = ":method".getBytes(CHARSET);
    public static final byte[] SCHEME_NAME = ":scheme".getBytes(CHARSET);
    public static final byte[] AUTHORITY_NAME = ":authority".getBytes(CHARSET);
    public static final byte[] PATH_NAME = ":path".getBytes(CHARSET);
    public static final byte[] STATUS_NAME = ":status".getBytes(CHARSET);
    private static byte[] HOST_NAME = "host".getBytes(CHARSET);
    public static final byte[] COOKIE_NAME = "cookie".getBytes(CHARSET);

    public byte[] name;
    public byte[] value;
    public boolean sensitive;

    /**
     * Stores the given arrays without copying them, so later changes to those arrays show through
     * the entry.
     */
    public HeaderEntry(byte[] name, byte[] value, boolean sensitive) {
        this.name = name;
        this.value = value;
        this.sensitive = sensitive;
    }

}
