package com.xk72.net;

/**
 * Path helpers for mapping between a location pattern and the request paths it matches.
 */
public final class LocationUtil {
    private LocationUtil() {
    }

    private static int firstWildcard(String path) {
        int star = path.indexOf('*');
        int any = path.indexOf('?');
        // Gives -1 when neither wildcard occurs, otherwise the earlier one: "/a?b*" gives 2.
        return star < 0 ? any : any < 0 ? star : Math.min(star, any);
    }

    /**
     * The location's path up to its first wildcard ("/" when it has no path): "/app/*" gives
     * "/app/".
     */
    public static String basePath(Location location) {
        String path = location.getPath();
        if (path == null || path.length() == 0) {
            return "/";
        }
        int wildcard = firstWildcard(path);
        // A path without wildcards is its own base.
        return wildcard < 0 ? path : path.substring(0, wildcard);
    }

    /**
     * The start of the request path that the base pattern matches (the shortest such prefix), or
     * the base itself when the request path does not start with a match.
     */
    public static String mapPathPrefix(Location location, String base, String path) {
        if (path != null) {
            // Prefixes are tried from the empty string up to the whole path, so the first match is
            // the shortest.
            for (int i = 0; i <= path.length(); i++) {
                String prefix = path.substring(0, i);
                if (LocationMatcher.glob(base, prefix)) {
                    return prefix;
                }
            }
        }
        // Reached for a null path or when no prefix matches.
        return base;
    }

    /**
     * The path on the location's side for a request path: the location's own path when it has no
     * wildcard, otherwise the part of the request path its base matches.
     */
    public static String mapPath(Location location, String path) {
        String pattern = location.getPath();
        if (pattern == null || pattern.length() == 0) {
            return "/";
        }
        // Without wildcards every request path maps to the same fixed path.
        if (firstWildcard(pattern) < 0) {
            return pattern;
        }
        return mapPathPrefix(location, basePath(location), path);
    }
}
