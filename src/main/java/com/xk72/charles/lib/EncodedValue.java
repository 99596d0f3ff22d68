/*
 * Pairs a name with a byte array for the content-source interface, and meets both throttle
 * interfaces with methods that never limit or delay. The public two-argument constructor computes
 * the bytes through BodyDecoder. The no-argument constructor leaves both name and bytes null.
 */
package com.xk72.charles.lib;

import com.xk72.throttle.ThroughputStats;
import com.xk72.throttle.Throttle;
import com.xk72.throttle.BandwidthThrottle;

/**
 * Simple implementation of the ContentSource interface holding a name
 * and its bytes encoded with the charset passed in the constructor.
 */
public class EncodedValue implements ContentSource, Throttle, BandwidthThrottle {
  private String name;
  private byte[] bytes;

  private EncodedValue(String name, byte[] bytes) {
    this.name = name;
    this.bytes = bytes;
  }

  public EncodedValue(String name, String charset) {
    this.name = name;
    this.bytes = BodyDecoder.encodeWithCharset(BodyDecoder.charsetOrDefault(name, "UTF-8"), charset);
  }

  @Override
  public final String getText() {
    return this.name;
  }

  @Override
  public final byte[] getBytes() {
    // Returns the stored array itself, so changes a caller makes to it show in later calls.
    return this.bytes;
  }

  public EncodedValue() {}

  @Override
  public void setStats(ThroughputStats stats) {
  }
  @Override
  public int reserve(int i) {
    // Grants the whole amount asked for, and the delay methods below return 0, so nothing is ever
    // held back.
    return i;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public void setEnabled(boolean b) {}
  @Override
  public void pace(final int i, final long l) {}
  @Override
  public void reset() {}
  @Override
  public long throttleDelay() {return 0;}
  @Override
  public long peekDelay() {return 0;}
  @Override
  public void setRate(final int i) {}
}
