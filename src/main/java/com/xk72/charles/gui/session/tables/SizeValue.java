/*
 * Wraps a long size so that table columns can sort it numerically and SizeTableCellRenderer can
 * format it. Ordering, equality and hashing all use only value.
 */
package com.xk72.charles.gui.session.tables;

public class SizeValue implements Comparable {

  private final long value;

  public SizeValue(long value) {
    this.value = value;
  }

  public final long getValue() {
    return value;
  }

  /**
   * Explicit comparisons avoid the overflow that subtracting two longs and casting to int could
   * give.
   */
  private int compareValue(SizeValue sv) {
    if (value < sv.value) {
      return -1;
    } else if (value > sv.value) {
      return 1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj.getClass() == getClass() && ((SizeValue) obj).value == value) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the high and low 32 bits together, as Long.hashCode does, so equal values hash
    // equally.
    return (int) (value ^ (value >>> 32));
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @Override
  public int compareTo(Object o) {
    // Any argument that is not a SizeValue throws ClassCastException here.
    SizeValue sv = (SizeValue) o;
    return this.compareValue(sv);
  }
}
