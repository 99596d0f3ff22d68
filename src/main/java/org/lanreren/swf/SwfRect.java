/*
 * Holds an SWF rectangle as four signed coordinates, filled by read from a bit stream and sized
 * for encoding by getByteSize. Both methods overwrite nBits, so it reflects whichever ran last.
 * Width and height are derived from the stored corners.
 */
package org.lanreren.swf;

import org.lanreren.util.BitMath;
import org.lanreren.stream.FlvStreamReader;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * A rectangular area of an SWF file, declared through its minimum and
 * maximum x and y coordinates.
 */
public final class SwfRect implements Cloneable {
  private long xMin;
  private long yMin;
  private long xMax;

  private long yMax;

  /**
   * Bit width of each coordinate field, taken from the stream in read or recomputed by
   * getByteSize.
   */
  private int nBits;

  private static SwfRect fromBounds(final long xMin, final long yMin,
                                    final long xMax, final long yMax) {

    final SwfRect rect = new SwfRect();
    rect.xMin = xMin;
    rect.xMax = xMax;
    rect.yMin = yMin;
    rect.yMax = yMax;

    return rect;
  }

  private static SwfRect fromSize(final long width, final long height) {
    return SwfRect.fromBounds(0, 0, width, height);
  }

  private static SwfRect fromRectangle(final Rectangle bounds) {
    // An AWT Rectangle stores its origin plus a size, so each max corner is the origin plus the
    // width or height.
    return SwfRect.fromBounds(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
  }

  public void read(final FlvStreamReader movie) throws IOException {
    // The rectangle starts on a byte boundary; a five-bit count then gives the width shared by all
    // four signed fields, read in the order xMin, xMax, yMin, yMax.
    movie.byteAlign();
    this.nBits = movie.readUBits(5);
    this.xMin = movie.readSBits(this.nBits);
    this.xMax = movie.readSBits(this.nBits);
    this.yMin = movie.readSBits(this.nBits);
    this.yMax = movie.readSBits(this.nBits);

    // Skips padding bits so the next read starts at a whole byte.
    movie.byteAlign();
  }

  public int getByteSize() {
    // The field width is sized from the coordinate with the largest absolute value.
    final long nbits = BitMath.bitLength(true,
        Math.max(Math.max(Math.max(Math.abs(xMin), Math.abs(xMax)), Math.abs(yMin)),
            Math.abs(yMax)));

    this.nBits = (int)nbits;

    // 5 bits for the field size, then four fields of nBits each
    final double sizeInBits = 5D + (4D * nBits);

    // For example, nBits 15 gives 5 + 60 = 65 bits, rounded up to 9 bytes.
    return (int)Math.ceil(sizeInBits / 8D);
  }

  private long getXMin() {
    return xMin;
  }

  private long getXMax() {
    return xMax;
  }

  private long getYMin() {
    return yMin;
  }

  private long getYMax() {
    return yMax;
  }

  private void setXMin(final long xMin) {
    this.xMin = xMin;
  }

  private void setXMax(final long xMax) {
    this.xMax = xMax;
  }

  private void setYMin(final long yMin) {
    this.yMin = yMin;
  }

  private void setYMax(final long yMax) {
    this.yMax = yMax;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("(");
    sb.append(xMin);
    sb.append(",");
    sb.append(yMin);
    sb.append(",");
    sb.append(xMax);
    sb.append(",");
    sb.append(yMax);
    sb.append(")");

    return sb.toString();
  }

  public long getWidth() {
    return this.xMax - this.xMin;
  }

  private void setWidth(final long width) {
    this.xMax = this.xMin + width;
  }

  public long getHeight() {
    return this.yMax - this.yMin;
  }

  private void setHeight(final long height) {
    this.yMax = this.yMin + height;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // cannot happen, the class implements Cloneable
    }

    return null;
  }
}
