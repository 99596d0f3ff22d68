/*
 * Base for exporters that write a Session to a file: exportToFile opens the file and hands the
 * stream to the subclass's exportToStream, and getDefaultFileName builds a timestamped name from
 * the subclass's format name. The static helpers turn dates, addresses and numbers into strings,
 * returning null for null input, and test strings for characters XML cannot hold.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class FileSessionExporter implements SessionExporter {

    @Override
    public final void exportToFile(Session session, File file) {
        // The stream is closed by try-with-resources even when the export fails; any throwable,
        // checked ones included, is then rethrown unchanged.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            exportToStream(session, stream);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final String getDefaultFileName() {
        // The quoted parts are literal, so the name is "charles", twelve digits of year, month,
        // day, hour and minute in local time, a dot and the format name, e.g. ending in ".har".
        DateFormat df = new SimpleDateFormat("'charles'yyyyMMddHHmm'." + getFormatName() + "'");
        return df.format(new Date());
    }

    /**
     * Returns true at the first character outside the XML character ranges (tab, newline, carriage
     * return, or the listed code ranges); an empty string returns false.
     */
    protected static boolean hasInvalidXmlChar(String s) {
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if ((c == '\t') || (c == '\n') || (c == '\r') ||
                    ((c >= ' ') && (c <= '\ud7ff')) ||
                    ((c >= '\ue000') && (c <= '\ufffd')) ||
                    ((c >= 65536) && (c <= 1114111)))
                continue;
            return true;
        }
        return false;
    }

    protected static String formatAddress(InetAddress remoteAddress) {
        return remoteAddress == null ? null : remoteAddress.toString();
    }

    protected static String formatDate(Date date) {
        return date == null ? null : DateFormats.formatTimestamp(date);
    }

    /**
     * Unlike formatDate, this gives the raw milliseconds since the epoch as a decimal string.
     */
    protected static String formatEpochMillis(Date date) {
        return date == null ? null : Long.toString(date.getTime());
    }

    private static Long toEpochMillis(Date date) {
        return date == null ? null : Long.valueOf(date.getTime());
    }

    protected static String formatLong(Long l) {
        return l == null ? null : l.toString();
    }

    protected static String formatLongValue(Long l) {
        return l == null ? null : l.toString();
    }

    /**
     * Primitive overload, so there is no null case.
     */
    protected static String formatLong(long l) {
        return Long.toString(l);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
