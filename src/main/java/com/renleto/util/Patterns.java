package com.renleto.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Regular expression helpers: compiled patterns are cached by expression and flags, and wildcard
 * patterns ('*' any run of characters, '?' any one character) are turned into expressions.
 */
public final class Patterns {
    private static final Map<String, Pattern> CACHE = new ConcurrentHashMap<String, Pattern>();

    private Patterns() {
    }

    public static Pattern compile(String regex) {
        return compile(regex, 0);
    }

    /**
     * The compiled pattern, compiled once for each expression and flags.
     */
    public static Pattern compile(String regex, int flags) {
        // The key puts the flags before the first ':', e.g. "2:a.b" for CASE_INSENSITIVE, so two
        // keys never collide. An invalid expression throws and nothing is cached.
        return CACHE.computeIfAbsent(flags + ":" + regex, key -> Pattern.compile(regex, flags));
    }

    /**
     * A regular expression for a wildcard pattern; every other character matches itself.
     */
    public static String toRegex(String wildcard) {
        // The result is not anchored, so Matcher.matches is needed for a whole-text match.
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Quoting each character makes metacharacters literal: "*.js" gives
                // ".*\Q.\E\Qj\E\Qs\E".
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
