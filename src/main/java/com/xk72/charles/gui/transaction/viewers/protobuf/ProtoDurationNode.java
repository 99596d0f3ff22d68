/*
 * Turns a protobuf Duration message into readable text such as "1 hour 2 minutes 3.500 seconds".
 * The constructor looks up the message's seconds and nanos fields once. describeValue then reads
 * their current values through the inherited getNumberValue and normalises sign and carry. It
 * splits the seconds into years, days, hours, minutes and seconds, and appends only the non-zero
 * larger units. formatNanos supplies the fractional part for both describeValue and
 * formatDuration.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.app.protobuf.ExtensionRegistryWrapper;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Message;

/**
 * ProtobufNode implementation which represents a value of the well-known Duration type.
 */
public final class ProtoDurationNode extends ProtoNumberNode {
  /**
   * Unit sizes used for splitting; a year is fixed at 365 days, so leap days are not counted.
   */
  private static final int NANOS_PER_SECOND = 1000000000;
  private static final long SECONDS_PER_MINUTE = 60;
  private static final long SECONDS_PER_HOUR = 60 * 60;
  private static final long SECONDS_PER_DAY = 60 * 60 * 24;
  private static final long SECONDS_PER_YEAR = 60 * 60 * 24 * 365;

  // The underlying field for the Duration seconds
  private final FieldDescriptor secondsField;

  // The underlying field for the Duration nanos
  private final FieldDescriptor nanosField;
  private ProtobufTreeTableModel treeModel;

  public ProtoDurationNode(ProtobufTreeTableModel treeModel, ExtensionRegistryWrapper registry, FieldHolderNode parent, FieldDescriptor mappedField, String label, boolean isSet, Message message) {
    super(treeModel, registry, parent, mappedField, label, isSet, message);
    // Each descriptor is kept only when the named field is singular, not an extension and of the
    // expected type (INT64 for seconds, INT32 for nanos); otherwise it is null.
    this.secondsField = findScalarField(Type.INT64, message.getDescriptorForType().findFieldByName("seconds"));
    this.nanosField = findScalarField(Type.INT32, message.getDescriptorForType().findFieldByName("nanos"));
  }

  /**
   * Describe the duration (e.g. "3.741 seconds" or "23 minutes 13.231 seconds")
   */
  @Override
  protected final String describeValue() {
    // Only a container node gets the unit breakdown; any other node uses the superclass
    // description.
    if (!isContainer()) {
      return super.describeValue();
    }

    // get the values
    Number s = getNumberValue(secondsField);
    Number n = getNumberValue(nanosField);

    // convert the values to signed 'long' and 'int'
    long totalSeconds = s == null ? 0 : s.longValue();
    int totalNanos = n == null ? 0 : n.intValue();

    // determine whether or not this is a negative duration, then continue by looking only at absolute values
    boolean isNegative = totalSeconds < 0 || (totalSeconds == 0 && totalNanos < 0);
    // The sign comes from seconds, or from nanos when seconds is zero, and both parts are then
    // negated: seconds -1 with nanos -500000000 become 1 and 500000000 and print "Negative 1.500
    // seconds".
    if (isNegative) {
      totalSeconds = -totalSeconds;
      totalNanos = -totalNanos;
    }

    // These loops bring nanos into 0 to 999999999 when the parts have mixed signs or nanos exceed
    // a second: seconds 2 with nanos -300000000 becomes 1 and 700000000, printing "1.700 seconds".
    while (totalNanos < 0) {
      totalNanos += NANOS_PER_SECOND;
      totalSeconds--;
    }
    while (totalNanos >= NANOS_PER_SECOND) {
      totalNanos -= NANOS_PER_SECOND;
      totalSeconds++;
    }

    // Each unit is the remainder below the next larger unit: 3723 seconds gives 3 seconds, 2
    // minutes and 1 hour.
    long seconds = totalSeconds % SECONDS_PER_MINUTE;
    long minutes = totalSeconds % (SECONDS_PER_MINUTE * 60) / 60;
    long hours = totalSeconds % SECONDS_PER_DAY / SECONDS_PER_HOUR;
    long days = totalSeconds % SECONDS_PER_YEAR / SECONDS_PER_DAY;
    long years = totalSeconds / (SECONDS_PER_YEAR);

    StringBuilder duration = new StringBuilder();
    if (isNegative)
      duration.append("Negative ");

    // Larger units appear only when non-zero and are singular only for exactly one; seconds always
    // print, and always with the plural word.
    if (years > 0) {
      duration.append(years);
      duration.append(years == 1 ? " year" : " years");
      duration.append(' ');
    }
    if (days > 0) {
      duration.append(days);
      duration.append(days == 1 ? " day" : " days");
      duration.append(' ');
    }
    if (hours > 0) {
      duration.append(hours);
      duration.append(hours == 1 ? " hour" : " hours");
      duration.append(' ');
    }
    if (minutes > 0) {
      duration.append(minutes);
      duration.append(minutes == 1 ? " minute" : " minutes");
      duration.append(' ');
    }
    if (totalNanos == 0) {
      duration.append(seconds);
      duration.append(" seconds");
    } else {
      duration.append(seconds);
      duration.append('.');
      // The fraction is zero-padded by formatNanos, so 500000000 nanos prints as ".500".
      duration.append(totalNanos % 1000000 == 0 ? formatNanos(totalNanos) : totalNanos % 1000 == 0 ? formatNanos(totalNanos) : formatNanos(totalNanos));
      duration.append(" seconds");
    }

    return duration.toString();
  }

  /**
   * Builds the same text as describeValue from explicit seconds and nanos arguments instead of the
   * node's field values, with the same sign handling, carry and unit split.
   */
  private String formatDuration(long secondsD, int nanosD) {
    boolean negative = false;
    long seconds = secondsD;
    int nanos = nanosD;
    if (seconds < 0 || (seconds == 0 && nanos < 0)) {
      negative = true;
      seconds = -seconds;
      nanos = -nanos;
    }
    while (nanos < 0) {
      nanos += NANOS_PER_SECOND;
      seconds--;
    }
    while (nanos >= NANOS_PER_SECOND) {
      nanos -= NANOS_PER_SECOND;
      seconds++;
    }

    long s = seconds % SECONDS_PER_MINUTE;
    long m = seconds % (SECONDS_PER_MINUTE * 60) / 60;
    long h = seconds % SECONDS_PER_DAY / SECONDS_PER_HOUR;
    long d = seconds % SECONDS_PER_YEAR / SECONDS_PER_DAY;
    long y = seconds / (SECONDS_PER_YEAR);

    StringBuilder str = new StringBuilder();
    if (negative)
      str.append("Negative ");

    if (y > 0) {
      str.append(y);
      str.append(" year");
      if (y != 1) {
        str.append("s"); // when more than 1 year the suffix is plural
      }
      str.append(" ");
    }
    if (d > 0) {
      str.append(d);
      str.append(" day");
      if (d != 1) {
        str.append("s"); // when more than 1 day the suffix is plural
      }
      str.append(" ");
    }
    if (h > 0) {
      str.append(h);
      str.append(" hour");
      if (h != 1) {
        str.append("s"); // when more than 1 hour the suffix is plural
      }
      str.append(" ");
    }
    if (m > 0) {
      str.append(m);
      str.append(" minute");
      if (m != 1) {
        str.append("s"); // when more than 1 minute the suffix is plural
      }
      str.append(" ");
    }
    if (nanos == 0) {
      str.append(s);
      str.append(" seconds");
    } else {
      str.append(s);
      str.append(".");
      str.append(nanos % 1000000 == 0 ? formatNanos(nanos) : nanos % 1000 == 0 ? formatNanos(nanos) : formatNanos(nanos));
      str.append(" seconds");
    }

    return str.toString();
  }

  /**
   * Uses the shortest exact width: whole milliseconds give three digits, whole microseconds six,
   * anything else nine. For example, 2000 prints "000002" and 123 prints "000000123".
   */
  private static String formatNanos(int value) {
    return value % 1000000 == 0 ? String.format("%03d", value / 1000000) : value % 1000 == 0 ? String.format("%06d", value / 1000) : String.format("%09d", value);
  }
}
