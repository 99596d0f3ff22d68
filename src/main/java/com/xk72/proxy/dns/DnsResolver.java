package com.xk72.proxy.dns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name resolution for outgoing connections.
 */
public final class DnsResolver {
    private DnsResolver() {
    }

    /**
     * Resolves a host name or address literal (an IPv6 literal may be in brackets). Null gives the
     * loopback address.
     */
    public static InetAddress resolve(String host) throws UnknownHostException {
        // A host name may cause a blocking lookup. InetAddress gives the loopback address for null
        // or empty text.
        return InetAddress.getByName(host);
    }

    /**
     * The address with the given raw bytes (4 for IPv4, 16 for IPv6), without a lookup.
     */
    public static InetAddress addressFromBytes(byte[] address) throws UnknownHostException {
        // InetAddress throws UnknownHostException when the length is neither 4 nor 16.
        return InetAddress.getByAddress(address);
    }

    /**
     * Whether the text is an IPv6 address literal, with or without brackets.
     */
    public static boolean isIpv6Literal(String host) {
        // Every IPv6 literal holds a colon, so text without one is ruled out before any parsing.
        if (host == null || host.indexOf(':') < 0) {
            return false;
        }
        String literal = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // Only hex digits, colons, dots and '%' pass, so the getByName call below is never
            // handed a host name.
            if (!(c == ':' || c == '.' || c == '%' || Character.digit(c, 16) >= 0)) {
                return false;
            }
        }
        try {
            // a literal never causes a lookup
            return InetAddress.getByName(literal) instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
