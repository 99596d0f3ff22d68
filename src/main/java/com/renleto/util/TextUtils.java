package com.renleto.util;

/**
 * Text helpers for the viewers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Text ready to show: null when there is nothing but whitespace, otherwise the text without a
     * leading byte order mark or trailing whitespace.
     */
    public static String prepareText(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        int start = text.charAt(0) == '\uFEFF' ? 1 : 0;
        int end = text.length();
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }
}
