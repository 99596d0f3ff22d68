/*
 * Tests how Location splits a pattern into its parts and how LocationMatcher checks concrete
 * locations against a list of ProxyHost entries. The cases cover wildcards, case, ports, path and
 * query, and the entries' enabled flags.
 */
package com.xk72.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocationMatcherTest {
    /**
     * A minimal ProxyHost that parses its pattern once and keeps a mutable enabled flag. clone()
     * returns the same object.
     */
    static final class Entry implements ProxyHost {
        private final Location location;
        private boolean enabled;

        Entry(String pattern, boolean enabled) {
            this.location = new Location(pattern);
            this.enabled = enabled;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public Object clone() {
            return this;
        }
    }

    @Test
    void patternParsing() {
        // The wildcard stays inside each part, for example "44*" as the port and "x=*" as the
        // query.
        Location l = new Location("https://*.example.com:44*/api/*?x=*");
        assertEquals("https", l.getProtocol());
        assertEquals("*.example.com", l.getHost());
        assertEquals("44*", l.getPort());
        assertEquals("/api/*", l.getPath());
        assertEquals("x=*", l.getQuery());
        // With a port, the brackets stay in the host. A bare "::1" is read as a host with no port
        // and no brackets.
        Location v6 = new Location("[::1]:8080");
        assertEquals("[::1]", v6.getHost());
        assertEquals("8080", v6.getPort());
        assertEquals("::1", new Location("::1").getHost());
    }

    @Test
    void wildcardsCaseAndMissingParts() {
        List<Entry> hosts = Arrays.asList(new Entry("*.Example.com:443/api/*", true));
        // The host compares without regard to case, and the location's query does not stop a match
        // against a pattern with no query.
        assertTrue(LocationMatcher.matches(new Location("https", "www.example.COM", 443, "/api/v1", "q=1"), hosts));
        // "*.Example.com" needs a label before the dot, so the bare domain fails.
        assertFalse(LocationMatcher.matches(new Location("https", "example.com", 443, "/api/v1"), hosts));
        assertFalse(LocationMatcher.matches(new Location("https", "www.example.com", 8443, "/api/v1"), hosts));
        // Unlike the host, the path compares case-sensitively.
        assertFalse(LocationMatcher.matches(new Location("https", "www.example.com", 443, "/API/v1"), hosts));
        // without a port on the location only a pattern without port matches
        assertFalse(LocationMatcher.matches(new Location("https", "www.example.com"), hosts));
        // A pattern with host only matches a location that has no port.
        assertTrue(LocationMatcher.matches(new Location("http", "www.example.com"), Arrays.asList(new Entry("www.example.com", true))));
        // host-only matching leaves out path and query
        assertTrue(LocationMatcher.matches(new Location("https", "a.example.com", 443, "/other"), hosts, true, true));
    }

    @Test
    void disabledEntriesAndLookups() {
        // The disabled exact entry comes first in the list, ahead of an enabled wildcard that also
        // covers "a.com".
        Entry off = new Entry("a.com", false);
        Entry on = new Entry("*.com", true);
        List<Entry> hosts = Arrays.asList(off, on);
        Location a = new Location("http", "a.com", 80);
        // With true, disabled entries are skipped and the enabled wildcard is returned. With
        // false, the first entry in list order wins.
        assertSame(on, LocationMatcher.findMatch(a, hosts, true));
        assertSame(off, LocationMatcher.findMatch(a, hosts, false));
        // Only the enabled entry is listed, even though both patterns match.
        assertEquals(Arrays.asList(on), LocationMatcher.findAllMatches(a, hosts));
        // The exact lookup returns the disabled entry, so it ignores the enabled flag.
        assertSame(off, LocationMatcher.findExactMatch(new Location("a.com"), hosts));
        // No pattern covers "a.org", so null comes back even when disabled entries are included.
        assertNull(LocationMatcher.findMatch(new Location("http", "a.org", 80), hosts, false));
    }
}
