package com.renleto.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers.
 */
public final class Strings {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Strings() {
    }

    /**
     * Replaces every occurrence of find, taken literally. A null text gives null.
     */
    public static String replace(String s, String find, String replacement) {
        // An empty find would match everywhere, so the text is returned unchanged.
        if (s == null || find == null || find.length() == 0) {
            return s;
        }
        int i = s.indexOf(find);
        if (i < 0) {
            return s;
        }
        // A null replacement deletes each match.
        String with = replacement != null ? replacement : "";
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        for (; i >= 0; i = s.indexOf(find, from)) {
            sb.append(s, from, i).append(with);
            // Searching resumes after the match, so matches never overlap and inserted text is
            // never searched again. Replacing "aa" in "aaa" makes one replacement.
            from = i + find.length();
        }
        return sb.append(s, from, s.length()).toString();
    }

    /**
     * Like replace, matching find regardless of case.
     */
    public static String replaceIgnoreCase(String s, String find, String replacement) {
        if (s == null || find == null || find.length() == 0) {
            return s;
        }
        String with = replacement != null ? replacement : "";
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        int i = 0;
        // Same rule as replace: after a match the search resumes past it, so matches do not
        // overlap.
        while (i + find.length() <= s.length()) {
            if (s.regionMatches(true, i, find, 0, find.length())) {
                sb.append(s, from, i).append(with);
                i += find.length();
                from = i;
            } else {
                i++;
            }
        }
        return sb.append(s, from, s.length()).toString();
    }

    /**
     * Turns CRLF and lone CR line ends into LF. A null text gives null.
     */
    public static String normalizeLineEndings(String s) {
        if (s == null) {
            return null;
        }
        // CRLF is replaced first, so it becomes one LF rather than two.
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * The digest of the text's UTF-8 bytes with the named algorithm (e.g. "SHA-1"), in lower-case
     * hex.
     */
    public static String digestHex(String s, String algorithm) {
        try {
            // A null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // High four bits, then low four. The mask drops sign extension, so byte -1 gives
                // "ff".
                out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
                out[2 * i + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is reported as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String s) {
        // trim only strips characters up to U+0020, so text of other Unicode spaces such as U+00A0
        // is not blank.
        return s == null || s.trim().length() == 0;
    }

    /**
     * The file name without its last extension: "a.b.chls" gives "a.b"; a name without a dot (or
     * with only a leading dot) is returned unchanged.
     */
    public static String removeExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
