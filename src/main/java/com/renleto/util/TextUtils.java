package com.renleto.util;

/**
 * Text helpers for the viewers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Text ready to show: null for no text, otherwise the text without a leading byte order mark
     * or trailing whitespace (empty text stays empty, so an editor still gets a document).
     */
    public static String prepareText(String text) {
        if (text == null) {
            return null;
        }
        // Only one leading U+FEFF is removed; leading whitespace is kept.
        int start = text.startsWith("\uFEFF") ? 1 : 0;
        int end = text.length();
        // Trailing whitespace includes line breaks, so "a\n\n" gives "a".
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }
}
