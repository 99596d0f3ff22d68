/*
 * Writes a transaction collection as a text trace file. The transactions are sorted, then written
 * after a two-line header, each as a run of "Key: value" lines followed by length-free blocks for
 * headers and bodies, with a blank line after each transaction. Text goes through a UTF-8 writer
 * layered on a PrintStream, while block contents are written as raw bytes straight to that
 * PrintStream. The writer is therefore flushed before every raw write to keep the output in order.
 * The writer and stream are held in fields, so the helper methods work only during a writeToStream
 * call.
 */
package com.xk72.charles.export;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;
import com.xk72.charles.model.TransactionComparator;
import com.app.proxy.Fields;
import com.renleto.util.Strings;
import com.xk72.proxy.io.ConnectionInput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TraceExporter
  extends ExporterBase
{
  /**
   * Both fields are created anew by each writeToStream call. The writer wraps out, and block bytes
   * bypass the writer.
   */
  private PrintWriter writer;
  private PrintStream out;
  private static String formatId = "trace";
  private static String description = "HTTP Trace File";

  @Override
  public final String getFormatName()
  {
    return formatId;
  }

  @Override
  public final String getDescription()
  {
    return description;
  }

  @Override
  public final void writeToStream(TransactionCollection collection, OutputStream stream)
  {
    try
    {
      List list;
      Iterator iterator;

      // Sorts the list returned by getTransactions in place with TransactionComparator before
      // anything is written.
      Collections.sort(list = collection.getTransactions(), new TransactionComparator());

      // Auto-flush is off, so the explicit flushes in writeBlock and at the end decide when text
      // reaches the stream.
      out = new PrintStream(stream, false);
      writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

      writeField("HTTP-Trace-Version", "1.0");
      writeField("Generator", "Charles/" + CharlesContext.getInstance().getVersionName());
      // The blank line ends the file header, before the first transaction entry.
      writer.println();

      iterator = list.iterator();

      while (iterator.hasNext())
      {
        Transaction transaction = (Transaction) iterator.next();

        TraceExporter _this = this;

        _this.writeField("Method", transaction.getMethod());
        _this.writeField("Protocol-Version", transaction.getProtocolVersion());
        _this.writeField("Protocol", transaction.getProtocol());
        _this.writeField("Host", transaction.getHost());
        // A port of -1 means none was recorded, and the Port line is then left out.
        if (transaction.getPort() != -1)
        {
          _this.writeField("Port", transaction.getPort());
        }
        _this.writeField("File", transaction.getFile());
        _this.writeAddress("Remote-Address", transaction.getRemoteAddress());
        _this.writeAddress("Client-Address", transaction.getClientAddress());

        _this.writeDate("Start-Time", transaction.getStartTime());
        _this.writeField("DNS-Duration", transaction.getDnsDuration());
        _this.writeField("Connect-Duration", transaction.getConnectDuration());
        _this.writeDate("Request-Begin-Time", transaction.getRequestBeginTime());
        _this.writeDate("Request-Time", transaction.getRequestCompleteTime());
        _this.writeDate("Response-Time", transaction.getResponseBeginTime());
        _this.writeDate("End-Time", transaction.getEndTime());

        // Header sizes are ints and are always written, even when they are -1.
        _this.writeField("Request-Header-Size", transaction.getRequestHeaderSize());
        _this.writeField("Response-Header-Size", transaction.getResponseHeaderSize());

        // Boxing to Long selects the overload that skips null, but these values are never null, so
        // both lines are always written.
        _this.writeField("Request-Body-Size", Long.valueOf(transaction.getRequestSize()));
        _this.writeField("Response-Body-Size", Long.valueOf(transaction.getResponseSize()));

        {
          Exception exception;
          String key = "Exception";

          TraceExporter _this1 = _this;

          // Writes the exception's class name and message on one line. Newlines in the message
          // become spaces after normalizeLineEndings, so a multi-line message cannot break the
          // key-value layout.
          if ((exception = transaction.getException()) != null)
          {
            _this1.writeKey(key);
            _this1.writer.print(exception.getClass().getName());
            _this1.writer.print(": ");
            if (exception.getMessage() != null)
            {
              _this1.writer.println(Strings.replace(Strings.normalizeLineEndings(exception.getMessage()), "\n", " "));
            } else
            {
              _this1.writer.println();
            }
          }
        }

        _this.writeField("Request-Body-Decoded", transaction.isRequestBodyDecoded());
        _this.writeField("Response-Body-Decoded", transaction.isResponseBodyDecoded());

        // Headers are serialized with toByteArray and written as raw blocks like the bodies. A
        // null header or body writes nothing.
        _this.writeFields("Request-Header", transaction.getRequestHeader());
        _this.writeFields("Response-Header", transaction.getResponseHeader());
        _this.writeBlock("Request-Body", transaction.getRequestBody());
        _this.writeBlock("Response-Body", transaction.getResponseBody());

        writer.println();
      }

      // PrintWriter and PrintStream swallow IOExceptions, so checkError after the final flush is
      // the only way write failures are detected.
      writer.flush();
      if (writer.checkError() || out.checkError())
        throw new IOException("Error writing trace to stream");
      // Closing the PrintStream also closes the caller's stream.
      out.close();
    } catch (Throwable e)
    {
      // Lets checked exceptions from writing leave this method without being declared.
      throw rethrow(e);
    }
  }

  /**
   * Writes one transaction entry in the same key order as the loop in writeToStream. Changes to
   * one must be repeated in the other to keep entries alike.
   */
  private void writeTransaction(Transaction transaction)
    throws IOException
  {
    writeField("Method", transaction.getMethod());
    writeField("Protocol-Version", transaction.getProtocolVersion());
    writeField("Protocol", transaction.getProtocol());
    writeField("Host", transaction.getHost());
    if (transaction.getPort() != -1)
    {
      writeField("Port", transaction.getPort());
    }
    writeField("File", transaction.getFile());
    writeAddress("Remote-Address", transaction.getRemoteAddress());
    writeAddress("Client-Address", transaction.getClientAddress());

    writeDate("Start-Time", transaction.getStartTime());
    writeField("DNS-Duration", transaction.getDnsDuration());
    writeField("Connect-Duration", transaction.getConnectDuration());
    writeDate("Request-Begin-Time", transaction.getRequestBeginTime());
    writeDate("Request-Time", transaction.getRequestCompleteTime());
    writeDate("Response-Time", transaction.getResponseBeginTime());
    writeDate("End-Time", transaction.getEndTime());

    writeField("Request-Header-Size", transaction.getRequestHeaderSize());
    writeField("Response-Header-Size", transaction.getResponseHeaderSize());

    writeField("Request-Body-Size", Long.valueOf(transaction.getRequestSize()));
    writeField("Response-Body-Size", Long.valueOf(transaction.getResponseSize()));

    {
      Exception exception;
      String key = "Exception";

      if ((exception = transaction.getException()) != null)
      {
        writeKey(key);
        writer.print(exception.getClass().getName());
        writer.print(": ");
        if (exception.getMessage() != null)
        {
          writer.println(Strings.replace(Strings.normalizeLineEndings(exception.getMessage()), "\n", " "));
        } else
        {
          writer.println();
        }
      }
    }

    writeField("Request-Body-Decoded", transaction.isRequestBodyDecoded());
    writeField("Response-Body-Decoded", transaction.isResponseBodyDecoded());

    writeFields("Request-Header", transaction.getRequestHeader());
    writeFields("Response-Header", transaction.getResponseHeader());
    writeBlock("Request-Body", transaction.getRequestBody());
    writeBlock("Response-Body", transaction.getResponseBody());

    writer.println();
  }

  private void writeKey(String key)
  {
    writer.print(key);
    writer.print(": ");
  }

  /**
   * A null value writes no line at all, not even the key.
   */
  private void writeField(String key, String value)
  {
    if (value != null)
    {
      writeKey(key);
      writer.println(value);
    }
  }

  private void writeField(String key, int value)
  {
    writeKey(key);
    writer.println(value);
  }

  private void writeField(String key, Long value)
  {
    if (value != null)
    {
      writeKey(key);
      writer.println(value);
    }
  }

  private void writeField(String key, boolean value)
  {
    writeKey(key);
    writer.println(value);
  }

  /**
   * Null dates are skipped. Other dates are formatted with DateFormats.formatTimestamp, the
   * counterpart of ValueParser.parseDate.
   */
  private void writeDate(String key, Date date)
  {
    if (date != null)
    {
      writeKey(key);
      writer.println(DateFormats.formatTimestamp(date));
    }
  }

  /**
   * Writes the numeric address text from getHostAddress. A null address writes nothing.
   */
  private void writeAddress(String key, InetAddress address)
  {
    if (address != null)
    {
      writeKey(key);
      writer.println(address.getHostAddress());
    }
  }

  /**
   * Same one-line format as the exception output written inline for each transaction.
   */
  private void writeException(String key, Exception e)
  {
    if (e != null)
    {
      writeKey(key);
      writer.print(e.getClass().getName());
      writer.print(": ");
      if (e.getMessage() != null)
      {
        writer.println(Strings.replace(Strings.normalizeLineEndings(e.getMessage()), "\n", " "));
      } else
      {
        writer.println();
      }
    }
  }

  private void writeFields(String key, Fields fields)
    throws IOException
  {
    if (fields != null)
    {
      writeBlock(key, fields.toByteArray());
    }
  }

  /**
   * Writes "Key:<<" followed by a boundary line, the raw bytes, a line break and the boundary
   * again. For example, "Request-Body:<<--EOF-<millis>-" is followed by the body and then
   * "--EOF-<millis>-". A reader finds the end by searching for the boundary.
   */
  private void writeBlock(String key, byte[] data)
    throws IOException
  {
    if (data != null)
    {
      String boundary;
      writer.print(key);
      writer.print(":<<");

      boundary = createBoundary(data);
      writer.println(boundary);
      // The flush is needed so the key and boundary text reach out before the raw bytes. Without
      // it, the bytes would land ahead of buffered text.
      writer.flush();
      out.write(data);
      writer.println();
      writer.println(boundary);
    }
  }

  private static String createBoundary(byte[] data)
  {
    StringBuffer buffer;
    // The bytes are converted to a string so the candidate marker can be searched for with
    // indexOf.
    String text = ConnectionInput.bytesToString(data);

    (buffer = new StringBuffer(60)).append("--EOF-");
    // The marker starts as "--EOF-", the current time in milliseconds and "-".
    buffer.append(System.currentTimeMillis());
    buffer.append('-');
    // extend the marker until it no longer occurs in the data
    for (; text.indexOf(buffer.toString()) != -1; buffer.append((int) (Math.random() * 10.0D)))
    {
      ;
    }
    return buffer.toString();
  }

  /** Rethrows any throwable, checked or not, without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // The cast is unchecked at run time, so the original throwable propagates as it is. The
    // RuntimeException return type lets callers write "throw rethrow(e)" so the compiler sees the
    // branch end.
    throw (T) thrown;
  }
}
