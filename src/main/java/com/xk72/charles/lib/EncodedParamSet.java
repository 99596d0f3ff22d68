/*
 * Parses a URL-encoded query or form string into an ordered list of name/value pairs, decoding
 * each part with the given charset. toString writes the list back out with the same separator and
 * charset. All parsing happens in the constructor. getPairs hands out the live list, so edits made
 * through it show up in later toString output.
 */
package com.xk72.charles.lib;

import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EncodedParamSet {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.lib.URLEncodedParser");

    private final List<StringPair> pairs = new ArrayList<>();
    private static final char AMPERSAND = '&';
    /**
     * Set only while parsing: it stays '&' unless the query has no '&' but does have ';'. toString
     * reuses it, so the output keeps the input's style.
     */
    private char separator = AMPERSAND;
    private String charset;

    /**
     * Only the MIME type is compared, with parameters stripped, so
     * 'application/x-www-form-urlencoded; charset=UTF-8' counts as form encoded.
     */
    public static boolean isFormEncoded(final Fields requestHeader) {
        final String mimeType = BodyDecoder.getMimeType(requestHeader);
        return mimeType != null
            && (mimeType.equals("application/x-www-form-urlencoded") || mimeType.equals("application/x-www-urlencoded"));
    }

    private static boolean isFormType(final String mimeType) {
        return mimeType != null
            && (mimeType.equals("application/x-www-form-urlencoded") || mimeType.equals("application/x-www-urlencoded"));
    }

    /**
     * A null query gives an empty set. The charset is the charset= parameter of the request
     * Content-Type, or null when there is no header or no such parameter.
     */
    public static EncodedParamSet fromTransaction(final Transaction transaction) {
        String query = transaction.getQuery();
        if (query == null) {
            query = "";
        }
        final Fields requestHeader = transaction.getRequestHeader();
        return new EncodedParamSet(query, requestHeader != null ? BodyDecoder.getHeaderCharset(requestHeader) : null);
    }

    public EncodedParamSet() {}

    /**
     * Construct the param set.
     *
     * @param query Query string to parse.
     * @param charset Name of character encoding to apply.
     */
    public EncodedParamSet(final String query, final String charset) {
        this.charset = charset;

        int nextStart = 0;
        int nextAmp = query.indexOf(separator);

        // The ';' fallback applies only when there is no '&' at all. For 'a=1&b=2;c=3' the
        // separator stays '&', and b gets the value '2;c=3'.
        if (nextAmp == -1 && (nextAmp = query.indexOf(';')) != -1) {
            separator = ';';
        }

        if (nextAmp == -1) {
            nextAmp = query.length();
        }

        // For 'a=1&b=2' the first slice is 0..3, giving 'a=1'. The next search from 4 finds no
        // '&', so the end 7 is used, giving 'b=2'. A trailing separator ends the loop without
        // adding an empty pair, and an empty query adds nothing.
        while (nextStart < query.length()) {
            final String param = query.substring(nextStart, nextAmp);
            final int nextEq = param.indexOf('=');
            if (nextEq != -1) {
                // The name is trimmed but the value is not, so 'a = 1' gives the name 'a' and the
                // value ' 1' before decoding.
                final String key = param.substring(0, nextEq).trim();
                final String value = param.substring(nextEq + 1);
                try {
                    pairs.add(new StringPair(UrlCodec.decodeUriComponentWithCharset(key, charset),
                        UrlCodec.decodeUriComponentWithCharset(value, charset)));
                } catch (IllegalArgumentException e) {
                    LOG.log(Level.WARNING, "URLEncodedParser: " + e, e);
                    pairs.add(new StringPair(key, value));
                }
            } else {
                // A part without '=' becomes a name with a null value. Blank parts, such as the
                // gap in 'a&&b', are dropped.
                String param2 = param.trim();
                if (param2.length() > 0) {
                    try {
                        pairs.add(new StringPair(UrlCodec.decodeUriComponentWithCharset(param2, charset), null));
                    } catch (IllegalArgumentException e) {
                        LOG.log(Level.WARNING, "URLEncodedParser: " + e, e);
                        pairs.add(new StringPair(param2, null));
                    }
                }
            }

            nextStart = nextAmp + 1;
            nextAmp = query.indexOf(separator, nextStart);
            if (nextAmp == -1) {
                nextAmp = query.length();
            }
        }
    }

    @Override
    public final String toString() {
        final StringBuffer buff = new StringBuffer();
        for (int i = 0, sz = pairs.size(); i < sz; i++) {
            final StringPair param = pairs.get(i);
            if (buff.length() > 0) {
                buff.append(separator);
            }

            if (param.getName() != null) {
                buff.append(UrlCodec.encodeUriComponentWithCharset(param.getName(), charset));
                buff.append('=');
                // A null value still gets the '=', so a parsed bare 'flag' is written back as
                // 'flag='.
                if (param.getValue() != null) {
                    buff.append(UrlCodec.encodeUriComponentWithCharset(param.getValue(), charset));
                }
            }
        }
        return buff.toString();
    }

    public final StringPair getPair(final int index) {
        return pairs.get(index);
    }

    public final String getName(final int index) {
        return getPair(index).getName();
    }

    public final String getValue(final int index) {
        return getPair(index).getValue();
    }

    private void setName(final int index, final String name) {
        getPair(index).setName(name);
    }

    private void setValue(final int index, final String value) {
        getPair(index).setValue(value);
    }

    private void addPair(final String name, final String value) {
        pairs.add(new StringPair(name, value));
    }

    public final String getValueFor(final String nameToFind) {
        for (int i = 0, sz = pairs.size(); i < sz; i++) {
            final StringPair pair = pairs.get(i);
            // The first pair with a matching name wins, so later duplicates are never returned.
            if (pair.getName().equals(nameToFind)) {
                return pair.getValue();
            }
        }
        return null;
    }

    public final List<StringPair> getPairs() {
        return pairs;
    }

    public final int size() {
        return pairs.size();
    }
}
