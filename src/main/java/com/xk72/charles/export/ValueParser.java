/*
 * Converts optional attribute strings from session data into ints, Longs, addresses and Dates. The
 * static helpers turn null, empty or malformed input into -1 or null instead of throwing.
 * parseDate differs: it passes a parse failure on as an IOException. parseTime is the only
 * instance method and builds on parseLong. Subclasses supply the SessionImporter behaviour.
 */
package com.xk72.charles.export;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;

import com.xk72.proxy.dns.DnsResolver;

/**
 *  Helpers for parsing attribute values; invalid numbers and addresses yield -1 or null.
 */
public abstract class ValueParser
  implements SessionImporter
{
  protected static int parseInt(String input)
  {
    if (input == null || input.length() == 0)
    {
      return -1;
    }
    else
    {
      // For example, "80" gives 80, while "8o" or an out-of-range number gives -1.
      try { return Integer.parseInt(input); } catch (NumberFormatException e) { }
      return -1;
    }
  }

  protected static InetAddress parseAddress(String input)
  {
    if (input == null || input.length() == 0)
    {
      return null;
    }
    else
    {
      // An address that DnsResolver cannot resolve gives null, the same as a missing one.
      try { return DnsResolver.resolve(input); } catch (UnknownHostException e) { /* ignore */ }
      return null;
    }
  }

  protected static Date parseDate(String input)
  {
    if (input == null)
    {
      return null;
    }
    // Unlike the other helpers, an empty string is passed on to parseTimestamp. A parse failure is
    // wrapped in an IOException that propagates without being declared.
    try { return DateFormats.parseTimestamp(input); } catch (ParseException e) { throw rethrow(new IOException(e)); }
  }

  protected final Date parseTime(String input)
  {
    Long t;
    if ((t = parseLong(input)) == null)
    {
      return null;
    }
    else
    {
      // For example, "2000" gives a Date two seconds after the epoch.
      return new Date(t);
    }
  }

  protected static Long parseLong(String input)
  {
    if (input == null || input.length() == 0)
    {
      return null;
    }
    else
    {
      // For example, "12x" gives null rather than an exception.
      try { return Long.parseLong(input); } catch (NumberFormatException e) { return null; }
    }
  }

  /** Rethrows any throwable, checked or not, without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T) thrown;
  }
}
