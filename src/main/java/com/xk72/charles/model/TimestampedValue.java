/*
 * Immutable record of a length and start offset observed at a timestamp, ordered by timestamp
 * alone.
 */
package com.xk72.charles.model;

public final class TimestampedValue implements Comparable {

  public final long length;
  public final long timestamp;
  public final long startOffset;

  public TimestampedValue(long timestamp, long startOffset, long length) {
    this.timestamp = timestamp;
    this.startOffset = startOffset;
    this.length = length;
  }

  private int compareTimestamp(TimestampedValue o) {
    return Long.compare(timestamp, o.timestamp);
  }

  /**
   * Offset and length are ignored, so two values with the same timestamp compare equal;
   * Long.compare avoids overflow from subtracting.
   */
  public final int compareTo(Object o) {
    return compareTimestamp((TimestampedValue) o);
  }

}
