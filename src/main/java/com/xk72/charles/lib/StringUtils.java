/*
 * Groups static text helpers. They join lists or int arrays with separators and split comma- or
 * whitespace-separated text back into lists or arrays. They also build short exception
 * descriptions, and they percent-encode and decode names for use as file names. The encode and
 * decode pair share the `UTF8` charset, so a name encoded here decodes back to the same string.
 */
package com.xk72.charles.lib;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class StringUtils
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String joinLines(List<?> data)
    {
        return joinWithSeparator(data, "\n");
    }

    /**
     * A null list gives "", and elements go through append(Object), so a null element becomes
     * "null". The separator goes only between elements: [a, b, c] joined with "\n" gives
     * "a\nb\nc".
     */
    private static String joinWithSeparator(List<?> values, String separator)
    {
        StringBuffer sb = new StringBuffer();

        if (values != null)
        {
            int n = values.size();

            for (int i = 0; i < n; i++)
            {
                sb.append(values.get(i));

                if (i + 1 < n)
                {
                    sb.append(separator);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Splits on commas, spaces, tabs, CR and LF, with adjacent delimiters collapsing: "a, b,,c"
     * gives [a, b, c]. Text with no tokens returns null, not an empty list.
     */
    public static List<String> splitList(String data)
    {
        StringTokenizer st = new StringTokenizer(data, ", \t\r\n");

        List<String> result = new ArrayList<>();

        while (st.hasMoreTokens())
        {
            result.add(st.nextToken());
        }

        return !result.isEmpty() ? result : null;
    }

    /**
     * Example: {1, 2, 3} with "-" gives "1-2-3"; a null or empty array gives "".
     */
    public static String joinInts(int[] ints, String separator)
    {
        StringBuffer sb = new StringBuffer();

        if (ints != null)
        {
            int n = ints.length;

            for (int i = 0; i < n; i++)
            {
                sb.append(ints[i]);

                if (i + 1 < n)
                {
                    sb.append(separator);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Uses the same delimiters as splitList. A non-numeric token makes Integer.parseInt throw
     * NumberFormatException, and text with no tokens returns null.
     */
    public static int[] splitInts(String data)
    {
        StringTokenizer st = new StringTokenizer(data, ", \t\r\n");
        int n = st.countTokens();

        if (n > 0)
        {
            int[] result = new int[n];

            for (int i = 0; i < n; i++)
            {
                result[i] = Integer.parseInt(st.nextToken());
            }

            return result;
        }

        return null;
    }

    /**
     * Example: a java.io.FileNotFoundException with message "x" gives "FileNotFound: x"; without a
     * message only the shortened name is returned.
     */
    public static String describeException(Exception x)
    {
        if (x.getMessage() != null)
        {
            return simpleExceptionName(x.getClass()) + ": " + x.getMessage();
        }
        else
        {
            return simpleExceptionName(x.getClass());
        }
    }

    /**
     * Drops the package, then a trailing "Exception" (9 characters), then a trailing "Error" (5
     * characters): "java.lang.OutOfMemoryError" gives "OutOfMemory". A nested class keeps its
     * "Outer$" prefix, since getName has no '.' there.
     */
    private static String simpleExceptionName(Class<?> c)
    {
        String s = c.getName();
        int i = s.lastIndexOf('.');
        if (i != -1)
        {
            s = s.substring(i + 1);
        }

        if (s.endsWith("Exception"))
        {
            s = s.substring(0, s.length() - 9);
        }

        if (s.endsWith("Error"))
        {
            s = s.substring(0, s.length() - 5);
        }

        return s;
    }

    // Percent-encodes the UTF-8 bytes of anything but safe characters; with slashAsSeparator set, '/' becomes the file separator.
    public static String encodeFileName(String data, boolean slashAsSeparator)
    {
        boolean ok = true;

        for (int i = 0; i < data.length(); i++)
        {
            if (!isUnreservedChar(data.charAt(i)))
            {
                ok = false;
                break;
            }
        }

        // Fast path: a name made only of unreserved characters is returned unchanged.
        if (ok)
        {
            return data;
        }

        byte[] bytes = data.getBytes(UTF8);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++)
        {
            byte b = bytes[i];

            // Non-ASCII UTF-8 bytes are negative, and casting them to char gives values above 0xFF
            // that are never unreserved, so they always get escaped.
            if (isUnreservedChar((char)b))
            {
                sb.append((char)b);
            }
            else if ((!slashAsSeparator) || ((char)b != '/'))
            {
                sb.append('%');
                // The & 0xF masks keep the sign of negative bytes out of the digits; "é" (UTF-8 C3
                // A9) becomes "%c3%a9", and forDigit gives lowercase hex.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            else
            {
                // Only reached for '/' when slashAsSeparator is set; otherwise '/' is escaped as
                // "%2f".
                sb.append(File.separatorChar);
            }
        }

        return sb.toString();
    }

    private static boolean isAllUnreserved(String data)
    {
        for (int i = 0; i < data.length(); i++)
        {
            if (!isUnreservedChar(data.charAt(i)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts ASCII letters, digits, space, '-', '.', '(', ')' and '_'; everything else is escaped
     * by encodeFileName.
     */
    private static boolean isUnreservedChar(char c)
    {
        if ((c >= 'a') && (c <= 'z'))
        {
            return true;
        }
        else if ((c >= 'A') && (c <= 'Z'))
        {
            return true;
        }
        else if ((c >= '0') && (c <= '9'))
        {
            return true;
        }
        else
        {
            switch (c)
            {
                case ' ':
                case '-':
                case '.':
                case '(':
                case ')':
                case '_':
                    return true;
                default:
                    return false;
            }
        }
    }

    // Decodes %XX escapes and reads the resulting bytes as UTF-8.
    public static String decodeFileName(final String data)
    {
        // A string without '%' needs no decoding and is returned unchanged.
        if (data.indexOf('%') < 0)
        {
            return data;
        }

        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        for (int i = 0; i < data.length(); i++)
        {
            char ch = data.charAt(i);

            if (ch == '%')
            {
                // Reads the two characters after '%' as hex digits, so each '%' must be followed
                // by two more characters. With the loop's own increment, i += 2 moves past all
                // three.
                output.write((Character.digit(data.charAt(i + 1), 16) << 4) | (Character.digit(data.charAt(i + 2), 16)));

                i += 2;
            }
            else
            {
                // write(int) stores only the low eight bits of ch; outside its escapes,
                // encodeFileName emits only ASCII characters and the file separator.
                output.write(ch);
            }
        }

        return new String(output.toByteArray(), UTF8);
    }
}
