package com.xk72.net;

import com.renleto.util.Patterns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches locations against lists of location patterns (ProxyHost entries).
 * <p>
 * A part of a pattern that is missing (null or empty) or "*" matches anything. Otherwise it is
 * matched as a whole against the location's part, where '*' stands for any run of characters and
 * '?' for any one character. Protocol and host are matched ignoring case; port, path and query are
 * matched exactly. A location part that is missing only matches a pattern part that matches
 * anything.
 */
public final class LocationMatcher {
    private LocationMatcher() {
    }

    /**
     * Whether the location matches the pattern.
     */
    public static boolean matches(Location pattern, Location location, boolean ignorePath, boolean ignoreQuery) {
        if (pattern == null || location == null) {
            return false;
        }
        // Protocol and host are compared lower-cased; port, path and query are compared as they
        // are.
        return matchesPart(pattern.getProtocol(), location.getProtocol(), true)
                && matchesPart(pattern.getHost(), location.getHost(), true)
                && matchesPart(pattern.getPort(), location.getPort(), false)
                && (ignorePath || matchesPart(pattern.getPath(), location.getPath(), false))
                && (ignoreQuery || matchesPart(pattern.getQuery(), location.getQuery(), false));
    }

    /**
     * Whether the location matches any enabled entry.
     */
    public static boolean matches(Location location, Collection<? extends ProxyHost> hosts) {
        return matches(location, hosts, false, false);
    }

    /**
     * Whether the location matches any enabled entry, leaving out the path and/or the query when
     * asked to (true, true matches on protocol, host and port only).
     */
    public static boolean matches(Location location, Collection<? extends ProxyHost> hosts, boolean ignorePath, boolean ignoreQuery) {
        if (hosts == null) {
            return false;
        }
        for (ProxyHost host : hosts) {
            // Disabled entries are skipped, and the first match ends the search.
            if (host.isEnabled() && matches(host.getLocation(), location, ignorePath, ignoreQuery)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first entry that matches the location, only among the enabled entries when enabledOnly
     * is set; null when none matches.
     */
    public static <T extends ProxyHost> T findMatch(Location location, Collection<T> hosts, boolean enabledOnly) {
        if (hosts == null) {
            return null;
        }
        for (T host : hosts) {
            // Path and query are always compared here.
            if ((!enabledOnly || host.isEnabled()) && matches(host.getLocation(), location, false, false)) {
                return host;
            }
        }
        return null;
    }

    /**
     * All enabled entries that match the location, in list order.
     */
    public static <T extends ProxyHost> List<T> findAllMatches(Location location, Collection<T> hosts) {
        List<T> result = new ArrayList<>();
        if (hosts != null) {
            for (T host : hosts) {
                if (host.isEnabled() && matches(host.getLocation(), location, false, false)) {
                    result.add(host);
                }
            }
        }
        return result;
    }

    /**
     * The first entry whose pattern equals the given one, enabled or not; null when none does.
     */
    public static <T extends ProxyHost> T findExactMatch(Location pattern, Collection<T> hosts) {
        if (hosts == null) {
            return null;
        }
        for (T host : hosts) {
            // Exact equality, so the pattern "*" does not equal a pattern with that part unset.
            if (pattern.equals(host.getLocation())) {
                return host;
            }
        }
        return null;
    }

    /**
     * Whether an entry's pattern equals the given one, enabled or not.
     */
    public static boolean contains(Location pattern, Collection<? extends ProxyHost> hosts) {
        return findExactMatch(pattern, hosts) != null;
    }

    /**
     * The part of the request path after the location's path up to its first wildcard ("/img/*"
     * and "/img/a/b.png" give "/a/b.png", or "a/b.png" with stripLeadingSlash). Null when the path
     * does not start with that part; the whole path when the location has no path.
     */
    public static String relativePath(Location location, boolean stripLeadingSlash, String path) {
        if (path == null) {
            return null;
        }
        String relative;
        if (location.getPath() == null || location.getPath().length() == 0) {
            relative = path;
        } else {
            String base = LocationUtil.basePath(location);
            if (!path.startsWith(base)) {
                return null;
            }
            relative = path.substring(base.length());
        }
        if (stripLeadingSlash) {
            // Strips every leading slash, so "//a" gives "a".
            while (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
        }
        return relative;
    }

    /**
     * The part of the request path matched by the wildcard at the end of the location's path
     * pattern ("/api/*" and "/api/users/1" give "users/1"), the whole path when the location has no
     * path, or null when its path has no wildcard or does not match. The path is checked against
     * the whole location pattern given.
     */
    public static String matchSuffix(Location location, Pattern pattern, String path) {
        String pathPattern = location.getPath();
        if (pathPattern == null || pathPattern.length() == 0) {
            // With no path pattern, the path is returned as is, even when it is null.
            return path;
        }
        // Matched case-sensitively, the same way matches treats paths.
        if (path == null || !glob(pathPattern, path)) {
            return null;
        }
        String base = LocationUtil.basePath(location);
        // A base as long as the whole pattern leaves nothing for a wildcard to have matched.
        if (base.length() == pathPattern.length()) {
            return null;
        }
        return path.substring(base.length());
    }

    /**
     * A regular expression matching the canonical strings (Location.toCanoncialString) of the
     * locations this pattern matches, with the same rules as matches.
     */
    public static Pattern toPattern(Location location) {
        StringBuilder regex = new StringBuilder();
        regex.append("(?i:").append(partRegex(location.getProtocol(), "[^:/]*")).append(")://");
        // Lazy, so the required ":" and port group take the port: "://a.com:8080/x" gives host
        // "a.com", then ":8080".
        regex.append("(?i:").append(partRegex(location.getHost(), "[^/]*?")).append(")");
        // Always present, since the canonical string always contains ':' even when the port is
        // empty.
        regex.append("(?::").append(partRegex(location.getPort(), "[0-9]*")).append(")");
        regex.append(partRegex(location.getPath(), "[^?]*"));
        String query = location.getQuery();
        if (query == null || query.length() == 0 || "*".equals(query)) {
            // A pattern with no query accepts a location with or without "?query".
            regex.append("(?:\\?.*)?");
        } else {
            regex.append("\\?").append(partRegex(query, ".*"));
        }
        // Compiled on every call.
        return Pattern.compile(regex.toString());
    }

    private static String partRegex(String pattern, String any) {
        if (pattern == null || pattern.length() == 0 || "*".equals(pattern)) {
            return any;
        }
        return Patterns.toRegex(pattern);
    }

    private static boolean matchesPart(String pattern, String value, boolean ignoreCase) {
        // Same "matches anything" rule as partRegex, so matches and toPattern agree.
        if (pattern == null || pattern.length() == 0 || "*".equals(pattern)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        if (ignoreCase) {
            pattern = pattern.toLowerCase();
            value = value.toLowerCase();
        }
        return glob(pattern, value);
    }

    /**
     * Wildcard match of the whole value: '*' is any run of characters, '?' any one character.
     */
    static boolean glob(String pattern, String value) {
        int p = 0;
        int v = 0;
        // star is the position of the last '*' seen; mark is the last value position that '*'
        // covers.
        int star = -1;
        int mark = 0;
        // An empty value matches only an empty pattern or one made only of '*'.
        while (v < value.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
                p++;
                v++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = v;
            } else if (star >= 0) {
                // On a mismatch after a '*', that '*' takes one more character and matching
                // resumes just after it. Example: "a*c" against "abbc" retries until the '*'
                // covers "bb".
                p = star + 1;
                v = ++mark;
            } else {
                return false;
            }
        }
        // Trailing '*' characters match an empty rest, so "abc*" matches "abc".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
