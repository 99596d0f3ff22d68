package com.xk72.charles.lib;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats counts, sizes, durations, speeds and times for display. Subclasses choose whether speeds
 * are shown in bits and durations in seconds. Sizes use 1024-based units. Not thread-safe: each
 * thread needs its own instance (see NumberFormatter.getInstance).
 */
public abstract class BaseFlag {
    private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};
    private static final String[] SHORT_SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final String[] BYTE_SPEED_UNITS = {"B/s", "KB/s", "MB/s", "GB/s"};
    private static final String[] BIT_SPEED_UNITS = {"bps", "Kbps", "Mbps", "Gbps"};

    /**
     * Uses the default locale, so the grouping separator may not be a comma.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
    private final DecimalFormat twoDecimals = new DecimalFormat("0.00");
    private final DecimalFormat oneDecimal = new DecimalFormat("0.0");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    private final SimpleDateFormat tooltipDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss.SSS zzz");

    protected abstract boolean isSpeedInBits();

    protected abstract boolean isTimeInSeconds();

    /**
     * A whole number with grouping separators, such as "100,000".
     */
    public String format(long value) {
        return integerFormat.format(value);
    }

    public String formatBytes(long bytes) {
        return format(bytes) + " bytes";
    }

    /**
     * Below 1 KB the exact count in bytes, otherwise two decimals of the largest unit that keeps
     * the value at 1 or more, such as "1.50 KB".
     */
    public String formatSize(long bytes) {
        // Math.abs keeps negative counts above -1024 in bytes too.
        if (Math.abs(bytes) < 1024) {
            return format(bytes) + " bytes";
        }
        // For example, 1536 bytes gives "1.50 KB" and 1,048,576 gives "1.00 MB".
        return scaled(bytes, SIZE_UNITS, twoDecimals, " ");
    }

    public String formatSizeShort(long bytes) {
        // Always scaled, with one decimal: 512 gives "512 B" and 1536 gives "1.5 KB".
        return scaled(bytes, SHORT_SIZE_UNITS, oneDecimal, " ");
    }

    public String formatSizeCompact(long bytes) {
        // The same as formatSizeShort but with no space before the unit, such as "1.5KB".
        return scaled(bytes, SHORT_SIZE_UNITS, oneDecimal, "");
    }

    /**
     * The scaled size followed by the exact byte count, such as "1.50 KB (1,536 bytes)".
     */
    public String formatSizeLong(long bytes) {
        // Below 1 KB the byte count is shown once rather than twice.
        if (Math.abs(bytes) < 1024) {
            return formatBytes(bytes);
        }
        return formatSize(bytes) + " (" + formatBytes(bytes) + ")";
    }

    /**
     * A fraction as a percentage with one decimal: 0.25 gives "25.0%".
     */
    public String formatPercent(double fraction) {
        return oneDecimal.format(fraction * 100) + "%";
    }

    /**
     * How much smaller the encoded body is than the decoded one, as a percentage; null when the
     * decoded size is not positive.
     */
    public String computeRatio(long encodedSize, long decodedSize) {
        if (decodedSize <= 0) {
            return null;
        }
        // For example, 250 bytes encoded of 1000 decoded gives "75.0%". An encoded body larger
        // than the decoded one gives a negative percentage.
        return formatPercent(1.0 - (double) encodedSize / decodedSize);
    }

    /**
     * A speed in bytes per second, in bits or bytes as the subclass chooses, with two decimals and
     * a space before the unit, such as "128.00 Kbps".
     */
    public String formatAmount(float bytesPerSecond) {
        boolean bits = isSpeedInBits();
        // Bytes become bits before scaling, and bits also scale by 1024: 16,384 B/s is 131,072
        // bps, shown as "128.00 Kbps".
        double value = bits ? bytesPerSecond * 8.0 : bytesPerSecond;
        String[] units = bits ? BIT_SPEED_UNITS : BYTE_SPEED_UNITS;
        int unit = 0;
        // Scaling stops at the last unit, so very large speeds show as more than 1024 of it.
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return twoDecimals.format(value) + " " + units[unit];
    }

    /**
     * Milliseconds, or seconds with three decimals when the subclass shows time in seconds.
     */
    public String formatDuration(long millis) {
        return appendDuration(new StringBuilder(), millis, true).toString();
    }

    public StringBuilder appendDuration(StringBuilder sb, long millis) {
        return appendDuration(sb, millis, true);
    }

    /**
     * Appends the duration; withUnit false leaves out the " ms" or " s".
     */
    public StringBuilder appendDuration(StringBuilder sb, long millis, boolean withUnit) {
        if (isTimeInSeconds()) {
            // For example, 1500 ms gives "1.500".
            sb.append(new DecimalFormat("0.000").format(millis / 1000.0));
            if (withUnit) {
                sb.append(" s");
            }
        } else {
            // Milliseconds use the grouped integer format, so 1500 gives "1,500".
            sb.append(format(millis));
            if (withUnit) {
                sb.append(" ms");
            }
        }
        return sb;
    }

    public StringBuilder appendTime(StringBuilder sb, long millis) {
        return appendDuration(sb, millis, true);
    }

    public StringBuffer appendTime(StringBuffer sb, long millis) {
        return sb.append(formatDuration(millis));
    }

    /**
     * Two times in milliseconds as "start - end".
     */
    public String formatRange(long start, long end) {
        return formatDate(new Date(start)) + " - " + formatDate(new Date(end));
    }

    public String formatDate(Date date) {
        return date == null ? null : dateFormat.format(date);
    }

    public String formatDateTooltip(Date date) {
        return date == null ? null : tooltipDateFormat.format(date);
    }

    private static String scaled(long bytes, String[] units, DecimalFormat decimals, String separator) {
        double value = bytes;
        int unit = 0;
        // TB is the largest unit, so larger sizes show as more than 1024 TB.
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            // Below 1024 the raw count is written without grouping separators, unlike format.
            return bytes + separator + units[0];
        }
        return decimals.format(value) + separator + units[unit];
    }
}
