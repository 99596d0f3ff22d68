/*
 * Orders entries by the text of their location pattern, ignoring case; an entry without a location
 * compares as an empty string, so it sorts first.
 */
package com.xk72.net;

import java.util.Comparator;

/**
 * Orders location entries by their pattern text, ignoring case.
 */
public class LocationPatternComparator implements Comparator<ProxyHost> {
    @Override
    public int compare(ProxyHost a, ProxyHost b) {
        String left = a.getLocation() != null ? a.getLocation().toString() : "";
        String right = b.getLocation() != null ? b.getLocation().toString() : "";
        return String.CASE_INSENSITIVE_ORDER.compare(left, right);
    }
}
