/*
 * Parses a Content-Range value such as "bytes 0-499/1234" into a first position, a last position
 * and a complete length, and separately classifies integer opcodes by their 0x08 bit. The
 * three-argument constructor is private, so filled instances come only from parseContentRange. The
 * public no-argument constructor leaves all three values at zero. Each parse failure is reported
 * as a ParseException whose offset points at the start of the part that failed.
 */
package com.xk72.charles.lib;

import java.text.ParseException;

public class ContentRange {

  private static String contentRangeHeader = "Content-Range";

  private long firstBytePos;
  private long lastBytePos;
  private long completeLength;

  private static int OPCODE_CONTINUATION = 0;
  private static int OPCODE_TEXT = 1;
  private static int OPCODE_BINARY = 2;
  private static int OPCODE_CLOSE = 8;
  private static int OPCODE_PING = 9;
  private static int OPCODE_PONG = 10;

  private ContentRange(long firstBytePos, long lastBytePos, long completeLength) {
    this.firstBytePos = firstBytePos;
    this.lastBytePos = lastBytePos;
    this.completeLength = completeLength;
  }

  /*
    Content-Range = "Content-Range" ":" byte-unit SP first-byte-pos "-" last-byte-pos "/" complete-length
    first-byte-pos  = 1*DIGIT
    last-byte-pos = 1*DIGIT
    complete-length = 1*DIGIT;

  */
  public static ContentRange parseContentRange(String contentRange) throws ParseException {

    if (contentRange == null) throw new NullPointerException();

    // Get the byte-unit
    int pos;
    if ((pos = contentRange.indexOf(' ')) == -1) throw new ParseException(contentRange, 0);

    // Only the "bytes" unit is accepted
    String byteUnit = contentRange.substring(0, pos);

    if (!"bytes".equals(byteUnit)) throw new ParseException(contentRange, 0);

    // Get the first-byte-pos
    int dashPos;
    // The dash search starts just after the space, so a leading sign leaves the first number
    // empty: "bytes -1-5/9" fails here with offset 6.
    if ((dashPos = contentRange.indexOf('-', pos+1)) == -1) throw new ParseException(contentRange, pos+1);
    String digits = contentRange.substring(pos+1, dashPos);
    long fBytePos;
    try {
      fBytePos = Long.parseLong(digits);
    }
    catch (NumberFormatException e) {
      throw new ParseException(contentRange, pos+1);
    }

    // Get the last-byte-pos
    int slashPos;
    if ((slashPos = contentRange.indexOf('/', dashPos+1)) == -1) throw new ParseException(contentRange, dashPos+1);
    digits = contentRange.substring(dashPos+1, slashPos);
    long lBytePos;
    try {
      lBytePos = Long.parseLong(digits);
    }
    catch (NumberFormatException e) {
      throw new ParseException(contentRange, dashPos+1);
    }

    // Get the complete-length
    digits = contentRange.substring(slashPos+1);
    long cLength;
    try {
      // Everything after the slash must be digits, so an unknown length "*" or trailing spaces
      // fail with offset slashPos+1. No order between the three values is checked.
      cLength = Long.parseLong(digits);
    }
    catch (NumberFormatException e) {
      throw new ParseException(contentRange, slashPos+1);
    }

    return new ContentRange(fBytePos, lBytePos, cLength);
  }

  public final long getFirstBytePos() {
    return firstBytePos;
  }

  private long getLastBytePos() {
    return lastBytePos;
  }

  private long getCompleteLength() {
    return completeLength;
  }

  private long getLength() {
    // Both ends are inclusive: for "bytes 0-499/1234" this gives 499+1-0 = 500.
    return (lastBytePos+1) - firstBytePos;
  }

  public ContentRange() {}

  public static boolean isControlOpcode(int opcode) {
    // Only bit 0x08 decides: 8, 9 and 10 give true, while 0, 1 and 2 give false. Any other value
    // with that bit set, such as 12, also gives true.
    return (opcode & 0x08) != 0;
  }

  private static String opcodeName(int opcode) {
    switch (opcode) {
      case 0: return "Continuation";
      case 1: return "Text";
      case 2: return "Binary";
      case 8: return "Close";
      case 9: return "Ping";
      case 10: return "Pong";
      default:
        // Values outside the six named cases are still split by the same 0x08 bit that
        // isControlOpcode tests.
        return ((opcode & 0x08) != 0)?"Unrecognised Control":"Unrecognised Non-control";
    }
  }
}
