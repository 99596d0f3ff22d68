/*
 * Collects the headers the HPACK decoder reports through its listener callback as raw byte
 * entries. build then turns them, in arrival order, into an Http2Fields and empties the list so
 * the collector can take the next header block.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.HeaderListener;

import java.util.ArrayList;
import java.util.List;

final class HeaderCollector implements HeaderListener {
    private final List<HeaderEntry> headers = new ArrayList<HeaderEntry>();

    public void addHeader(byte[] name, byte[] value, boolean sensitive) {
        headers.add(new HeaderEntry(name, value, sensitive));
    }

    public Http2Fields build() {
        try {
            Http2Fields fields = new Http2Fields();
            for (HeaderEntry header : headers) {
                fields.addField(decodeString(header.name), decodeString(header.value), header.sensitive);
            }
            return fields;
        } finally {
            // Clearing in finally also resets the collector when addField throws partway through.
            headers.clear();
        }
    }

    private static String decodeString(byte[] data) {
        if (data == null) {
            return null;
        }
        // The constructor with a high byte of 0 turns each byte into the char of the same value,
        // without a charset lookup.
        return new String(data, 0);
    }
}
