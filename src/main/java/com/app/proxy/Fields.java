/*
 * Keeps HTTP header fields in order as two parallel lists, names and values, where one index pairs
 * a name with its value and duplicate names are kept. read parses a block from a LineSource up to
 * the blank line, and parse does the same for a String. write, toByteArray and toString turn the
 * pairs back into lines ending in CRLF plus a final blank line. Name lookups ignore case and take
 * the first match, and ISO-8859-1 is used for all text and byte conversion.
 */
package com.app.proxy;

import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.LineSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a set of HTTP Fields in a request or response
 */
public class Fields implements Serializable {

  public void reset() {
    fieldNames.clear();
    fieldValues.clear();
  }

  /**
   * Reads a set of fields.
   *
   * @param in  the source of text lines
   */
  public void read(LineSource in) {
    try {
      fieldNames.clear();
      fieldValues.clear();

      String name = null;
      StringBuffer bvalue = null;
      String line;
      // Stops at the first empty line, which ends the block, or at end of input; a field is added
      // only when the next field line or the end arrives, since later lines can still extend its
      // value.
      for (line = in.readLine(); line != null && line.length() != 0; line = in.readLine()) {
        if (logger.isLoggable(Level.FINEST))
          logger.finest(line);

        // A line starting with a space continues the current value and is appended as is, leading
        // space included.
        if (line.startsWith(" ")) {
          if (bvalue != null) {
            bvalue.append(line);
          }
          else {
            throw new IOException("Found header field continuation before a header field!: \"" + line + '"');
          }
        }
        else {
          // a leading colon belongs to the name, so split at the next colon
          int colon = line.indexOf(':');
          // Example: ':authority: host' gives colon 0 and colon2 10, so the name is ':authority'
          // and the trimmed value is 'host'. A line of only ':' keeps colon 0 and yields an empty
          // name.
          if (colon == 0) {
            int colon2 = line.indexOf(':', 1);
            if (colon2 > 0)
              colon = colon2;
          }
          if (colon != -1) {
            if (name != null)
              addField(name, bvalue.toString().trim());

            name = line.substring(0, colon).trim();
            bvalue = new StringBuffer();
            if (colon + 1 < line.length())
              bvalue.append(line.substring(colon + 1));
          }
          else if (bvalue != null) {
            // A line without a colon after a field has started is joined to its value with one
            // space; before any field it is only logged.
            bvalue.append(' ');
            bvalue.append(line);
          }
          else if (line.length() > 0 && logger.isLoggable(Level.WARNING)) {
            logger.warning("Header line broken: " + line);
          }
        }
      }

      if (name != null)
        addField(name, bvalue.toString().trim());
      // Running out of input before the blank line throws EOFException, after the fields read so
      // far have already been added.
      if (line == null)
        throw new EOFException("EOF reading HTTP headers");
    }
    catch (IOException e) {
      throw sneakyThrow(e);
    }
  }


  public byte[] toByteArray() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      write(baos);
      return baos.toByteArray();
    }
    catch (IOException e) {
      throw new RuntimeException("IOException during Fields.toByteArray", e);
    }
  }

  /**
   * Writes each pair as name, ': ', value, CRLF, then one more CRLF to end the block. When the
   * value list is shorter, the name is written with no value and a warning is logged.
   */
  protected void write(ByteArrayOutputStream baos) throws IOException {
    for (int i = 0, max = fieldNames.size(); i < max; i++) {
      String name = fieldNames.get(i);

      String value;
      if (i < fieldValues.size())
        value = fieldValues.get(i);
      else
        value = null;

      if (value == null)
        logger.warning("FIELDNAMES vs FIELDVALUES SIZE MISMATCH");

      baos.write(ConnectionInput.toBytes(name));
      baos.write(colonSpace);
      if (value != null)
        baos.write(ConnectionInput.toBytes(value));
      baos.write(crlf);
    }
    baos.write(crlf);
  }

  public void concat(Fields fields) {
    fieldNames.addAll(fields.getFieldNames());
    fieldValues.addAll(fields.getFieldValues());
  }

  public List<String> getFieldNames() {
    // Returns the live list, so caller changes alter this set and must keep it the same length as
    // the value list.
    return fieldNames;
  }

  public List<String> getFieldValues() {
    return fieldValues;
  }

  /**
   * Same as getField.
   */
  public String get(String name) {
    return getField(name);
  }

  /**
   * Gets the first field matching <code>name</code> from the HTTP headers.
   */
  public String getField(String name) {
    int index = indexOf(name);
    if (index != -1)
      return fieldValues.get(index);
    return null;
  }

  public int indexOf(String name) {
    for (int i = 0, max = fieldNames.size(); i < max; i++) {
      String fieldName = fieldNames.get(i);
      if (fieldName.equalsIgnoreCase(name))
        return i;
    }
    return -1;
  }

  public String getFieldName(int index) {
    return fieldNames.get(index);
  }

  public String getFieldValue(int index) {
    return fieldValues.get(index);
  }

  public int getFieldCount() {
    return fieldNames.size();
  }

  public int getIntField(String name) {
    return getIntField(name, -1);
  }

  /**
   * A missing field returns defaultValue, while a present but non-numeric one throws.
   */
  public int getIntField(String name, int defaultValue) {
    String value = getField(name);
    if (value != null) {
      value = value.trim();
      try {
        return Integer.parseInt(value);
      }
      catch (NumberFormatException e) {
        // Falls back to the longest numeric prefix. For '42abc' the prefixes '4' and '42' parse
        // and '42a' fails, so 42 is returned. If the first character already fails, as in 'abc',
        // the original exception is thrown.
        int toRet = -1;
        for (int i = 1; i <= value.length(); ) {
          try {
            toRet = Integer.parseInt(value.substring(0, i));
            ++i;
          }
          catch (NumberFormatException nfe) {
            // if it fails on the first try, rethrow the exception as
            // no numbers were found
            if (i > 1)
              return toRet;
            throw e;
          }
        }
        throw e;
      }
    }
    return defaultValue;
  }

  public long getLongField(String name) {
    return getLongField(name, -1);
  }

  public long getLongField(String name, long defaultValue) {
    String value = getField(name);
    if (value != null) {
      value = value.trim();
      try {
        return Long.parseLong(value);
      }
      catch (NumberFormatException e) {
        // this could mean that the string contains garbage after a number,
        // so try parsing digit-by-digit

        long toRet = -1;
        // Same longest-prefix fallback as getIntField, parsing longs.
        for (int i = 1; i <= value.length(); ) {
          try {
            toRet = Long.parseLong(value.substring(0, i));
            ++i;
          }
          catch (NumberFormatException nfe) {
            // if it fails on the first try, rethrow the exception as
            // no numbers were found
            if (i > 1)
              return toRet;
            throw e;
          }
        }
        throw e;
      }
    }
    return defaultValue;
  }

  public String[] getFieldValues(String name) {
    List<String> list = null;
    for (int i = 0, max = fieldNames.size(); i < max; i++) {
      String fieldName = fieldNames.get(i);
      if (fieldName.equalsIgnoreCase(name)) {
        if (list == null)
          list = new ArrayList<>();
        list.add(fieldValues.get(i));
      }
    }
    // Returns null rather than an empty array when no name matches; values come back in header
    // order.
    if (list == null)
      return null;
    String[] toRet = new String[list.size()];
    list.toArray(toRet);
    return toRet;
  }

  public void addField(String name, String value) {
    // Names and values are interned, and a null value is stored as null.
    fieldNames.add(name.intern());
    fieldValues.add(value != null ? value.intern() : null);
  }

  public void removeField(String name) {
    for (int i = 0, max = fieldNames.size(); i < max; i++) {
      String fieldName = fieldNames.get(i);
      if (fieldName.equalsIgnoreCase(name)) {
        fieldNames.remove(i);
        fieldValues.remove(i);
        // After a removal the next pair shifts into index i, so i and max step back so that pair
        // is checked too.
        --i;
        max--;
      }
    }
  }

  public Fields clone() {
    Fields clone = new Fields();
    // Copies both lists so the clone can change independently, while the strings themselves are
    // shared.
    clone.fieldNames = new ArrayList<>(fieldNames);
    clone.fieldValues = new ArrayList<>(fieldValues);
    return clone;
  }

  public String toString() {
    return new String(toByteArray(), charset);
  }

  public void parse(String s) throws Fields.ParseException {
    // The two appended newlines guarantee a terminating blank line, so text lacking one does not
    // end read at EOF.
    ConnectionInput in = new ConnectionInput(new ByteArrayInputStream((s + "\n\n").getBytes(charset)));
    try {
      read(in);
      String trailingBlah;
      while (!((trailingBlah = in.readLine()) == null)) {
        // Any non-empty line after the blank line means the text held more than one block, and it
        // is rejected.
        if (!trailingBlah.isEmpty())
          throw new Fields.ParseException("Header contained an empty line");
      }
    }
    catch (IOException e) {
      throw new Fields.ParseException(e.getMessage(), e);
    }
  }

  public void removeField(int index) {
    fieldNames.remove(index);
    fieldValues.remove(index);
  }

  public void setField(String name, String value) {
    // Replaces only the first field with this name, keeping its position, and leaves later
    // duplicates. Adds at the end when absent.
    int index = indexOf(name);
    if (index != -1)
      setField(index, name, value);
    else
      addField(name, value);
  }

  public void setField(int index, String name, String value) {
    fieldNames.set(index, name.intern());
    // value must be non-null here, because it is interned.
    fieldValues.set(index, value.intern());
  }


  public String getHost() {
    return getField("Host");
  }

  public void setHost(String value) {
    // null removes every Host field instead of storing a null value; setCookies does the same for
    // Cookie.
    if (value == null) {
      removeField("Host");
      return;
    }
    setField("Host", value);
  }

  public String getCookies() {
    return getField("Cookie");
  }


  static public int byteLength(String value) {
    return value.getBytes(charset).length;
  }

  public void setCookies(String value) {
    if (value == null) {
      removeField("Cookie");
      return;
    }
    setField("Cookie", value);
  }

  /**
   * Text that is not a valid header block.
   */
  public static class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
      super(message);
    }

    public ParseException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final Logger logger = Logger.getLogger("com.xk72.proxy.Fields");
  private static final long serialVersionUID = 801536825957185048L;
  /**
   * Parallel to fieldValues: index i of both lists forms one field.
   */
  protected ArrayList<String> fieldNames = new ArrayList<>();
  protected ArrayList<String> fieldValues = new ArrayList<>();
  private static Charset charset = Charset.forName("ISO-8859-1");


  protected static final byte[] crlf = "\r\n".getBytes(charset);
  private static final byte[] colonSpace = ": ".getBytes(charset);

}
