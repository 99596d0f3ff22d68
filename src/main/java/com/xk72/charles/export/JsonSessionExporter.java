/*
 * Serializes a transaction collection as one JSON array, with one object per transaction, written
 * through a Gson JsonWriter over a UTF-8 stream. writeToStream sorts the transactions, stores the
 * JsonWriter in a field, then calls writeTransaction for each one. writeTransaction emits
 * connection, timing, speed, size and TLS data, then request and response objects whose headers
 * come from writeFields and whose content comes from writeBody. The helpers depend on that field
 * being set by writeToStream first, so one instance can run only one export at a time. Any
 * failure, checked or unchecked, leaves writeToStream through sneakyThrow.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.charles.model.TransactionTimings;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;
import com.xk72.charles.model.TransactionComparator;
import com.app.proxy.Fields;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class JsonSessionExporter extends ExporterBase {
  private static String formatId = "chlsj";
  private static String formatName = "JSON Session File";
  /**
   * Replaced at the start of each writeToStream call and used by every write helper; it is null
   * until the first export.
   */
  private JsonWriter jsonWriter;

  /**
   * getFormatName returns the short identifier "chlsj", while getDescription returns the readable
   * name.
   */
  @Override
  public final String getFormatName() {
    return formatId;
  }

  @Override
  public String getDescription() {
    return formatName;
  }

  @Override
  public final void writeToStream(TransactionCollection transactionCollection, OutputStream stream) {
    // Closing the PrintWriter at the end of the block flushes it and closes the wrapped writer and
    // the caller's stream as well.
    try (PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"))) {
      this.jsonWriter = new JsonWriter(printWriter);

      List<Transaction> transactions = transactionCollection.getTransactions();
      // Sorts the returned list in place, in TransactionComparator's order, before anything is
      // written.
      Collections.sort(transactions, new TransactionComparator());

      writeArrayStart();
      for (Transaction transaction : transactions) {
        writeTransaction(transaction);
      }
      writeArrayEnd();
      // PrintWriter swallows IOExceptions, so this call flushes and checks its error flag to turn
      // a failed write into an exception.
      if (printWriter.checkError()) {
        throw new IOException("Error writing JSON session to stream");
      }
    } catch (Throwable e) {
      // sneakyThrow never returns, and the throw keyword only satisfies the compiler. Checked
      // exceptions such as IOException reach the caller undeclared and unwrapped.
      throw sneakyThrow(e);
    }
  }

  private void writeArrayStart() throws IOException {
    jsonWriter.beginArray();
  }

  private void writeArrayEnd() throws IOException {
    jsonWriter.endArray();
  }

  private void writeTransaction(Transaction transaction) throws IOException {
    jsonWriter.beginObject();
    // The enum status is written by its constant name, or as JSON null when absent.
    jsonWriter.name("status").value(transaction.getStatus() != null ? transaction.getStatus().name() : null);
    jsonWriter.name("method").value(transaction.getMethod());
    jsonWriter.name("protocolVersion").value(transaction.getProtocolVersion());
    jsonWriter.name("scheme").value(transaction.getProtocol());
    jsonWriter.name("host").value(transaction.getHost());
    // The -1 sentinel is written as null. For example, -1 gives "port": null, and 8080 gives
    // "port": 8080.
    jsonWriter.name("port").value(transaction.getPort() != -1 ? transaction.getPort() : null);
    jsonWriter.name("actualPort").value(transaction.getActualPort());
    jsonWriter.name("path").value(transaction.getPath());
    jsonWriter.name("query").value(transaction.getQuery());
    // The tunnel, keptAlive and webSocket keys are left out entirely when null, rather than
    // written as null.
    if (transaction.getTunnel() != null) {
      jsonWriter.name("tunnel").value(transaction.getTunnel());
    }
    if (transaction.getKeptAlive() != null) {
      jsonWriter.name("keptAlive").value(transaction.getKeptAlive());
    }
    if (transaction.getWebSocket() != null) {
      jsonWriter.name("webSocket").value(transaction.getWebSocket());
    }
    jsonWriter.name("remoteAddress").value(formatAddress(transaction.getRemoteAddress()));
    jsonWriter.name("clientAddress").value(formatAddress(transaction.getClientAddress()));

    jsonWriter.name("times").beginObject();
    jsonWriter.name("start").value(formatDate(transaction.getStartTime()));
    jsonWriter.name("requestBegin").value(formatDate(transaction.getRequestBeginTime()));
    jsonWriter.name("requestComplete").value(formatDate(transaction.getRequestCompleteTime()));
    jsonWriter.name("responseBegin").value(formatDate(transaction.getResponseBeginTime()));
    jsonWriter.name("end").value(formatDate(transaction.getEndTime()));
    jsonWriter.endObject();

    jsonWriter.name("durations").beginObject();
    jsonWriter.name("total").value(TransactionTimings.getTotalDuration(transaction, null));
    jsonWriter.name("dns").value(transaction.getDnsDuration());
    jsonWriter.name("connect").value(transaction.getConnectDuration());
    jsonWriter.name("ssl").value(transaction.getSslDuration());
    jsonWriter.name("request").value(TransactionTimings.getRequestDuration(transaction, null));
    // The "response" key carries the download duration, and "latency" carries the response
    // duration from TransactionTimings.
    jsonWriter.name("response").value(TransactionTimings.getDownloadDuration(transaction, null));
    jsonWriter.name("latency").value(TransactionTimings.getResponseDuration(transaction, null));
    jsonWriter.endObject();

    jsonWriter.name("speeds").beginObject();
    jsonWriter.name("overall").value(formatLongValue(TransactionTimings.getTotalBytesPerSecond(transaction, null)));
    jsonWriter.name("request").value(formatLongValue(TransactionTimings.getRequestBytesPerSecond(transaction, null)));
    jsonWriter.name("response").value(formatLongValue(TransactionTimings.getResponseBytesPerSecond(transaction, null)));
    jsonWriter.endObject();

    long totalSize = transaction.getTotalSize();
    // Concatenating with an empty string writes the size as a JSON string rather than a number.
    // For example, 1024 becomes "1024".
    jsonWriter.name("totalSize").value("" + totalSize);

    // The ssl object appears only when a protocol is known; cipherSuite inside it is optional.
    if (transaction.getSslProtocol() != null) {
      jsonWriter.name("ssl").beginObject();
      jsonWriter.name("protocol").value(transaction.getSslProtocol());
      if (transaction.getCipherSuite() != null) {
        jsonWriter.name("cipherSuite").value(transaction.getCipherSuite());
      }
      jsonWriter.endObject();
    }

    if (transaction.getAlpnProtocol() != null) {
      jsonWriter.name("alpn").beginObject();
      jsonWriter.name("protocol").value(transaction.getAlpnProtocol());
      jsonWriter.endObject();
    }

    if (transaction.getNotes() != null) {
      jsonWriter.name("notes").value(transaction.getNotes());
    }

    if (transaction.getException() != null) {
      Exception e = transaction.getException();
      // ProxyException messages are written bare. Other exceptions get their simple class name as
      // a prefix, for example "SocketTimeoutException: Read timed out".
      if (e instanceof ProxyException) {
        jsonWriter.name("exception").value(e.getMessage());
      } else {
        jsonWriter.name("exception").value(e.getClass().getSimpleName() + ": " + e.getMessage());
      }
    }

    jsonWriter.name("request").beginObject();

    jsonWriter.name("sizes").beginObject();
    jsonWriter.name("headers").value(transaction.getRequestHeaderSize());
    jsonWriter.name("body").value(transaction.getRequestSize());
    jsonWriter.endObject();

    Fields requestHeader = transaction.getRequestHeader();
    jsonWriter.name("mimeType").value(BodyDecoder.getMimeType(requestHeader));
    // The charset comes from the request headers and is passed on to writeBody for turning the
    // body into text.
    String requestCharset = BodyDecoder.getHeaderCharset(requestHeader);
    jsonWriter.name("charset").value(requestCharset);
    jsonWriter.name("contentEncoding").value(transaction.getRequestContentEncoding());

    writeFields(requestHeader);

    // For an encoded body, decoding is attempted. If it throws IOException, the raw bytes are
    // written instead, and decoded stays false so the output does not mark the body as decoded.
    if (transaction.isRequestBodyEncoded()) {
      byte[] decodedBody;
      boolean decoded;
      try {
        decodedBody = transaction.getDecodedRequestBody();
        decoded = true;
      } catch (IOException e) {
        decodedBody = transaction.getRequestBody();
        decoded = false;
      }
      writeBody(decodedBody, requestCharset, decoded);
    } else {
      writeBody(transaction.getRequestBody(), requestCharset, false);
    }

    jsonWriter.endObject();

    jsonWriter.name("response").beginObject();

    int responseStatus = transaction.getResponseStatus();
    // A status of 0 is left out of the response object.
    if (responseStatus != 0) {
      jsonWriter.name("status").value(responseStatus);
    }

    jsonWriter.name("sizes").beginObject();
    jsonWriter.name("headers").value(transaction.getResponseHeaderSize());
    jsonWriter.name("body").value(transaction.getResponseSize());
    jsonWriter.endObject();

    Fields responseHeader = transaction.getResponseHeader();
    jsonWriter.name("mimeType").value(BodyDecoder.getMimeType(responseHeader));
    String responseCharset = BodyDecoder.getHeaderCharset(responseHeader);
    jsonWriter.name("charset").value(responseCharset);
    jsonWriter.name("contentEncoding").value(transaction.getResponseContentEncoding());

    writeFields(responseHeader);

    if (transaction.isResponseBodyEncoded()) {
      byte[] decodedBody;
      boolean decoded;
      try {
        decodedBody = transaction.getDecodedResponseBody();
        decoded = true;
      } catch (IOException e) {
        decodedBody = transaction.getResponseBody();
        decoded = false;
      }
      writeBody(decodedBody, responseCharset, decoded);
    } else {
      writeBody(transaction.getResponseBody(), responseCharset, false);
    }

    jsonWriter.endObject();

    jsonWriter.endObject();
  }

  private void writeFields(Fields fields) throws IOException {
    // Without headers, no "header" key is written at all.
    if (fields == null) {
      return;
    }
    jsonWriter.name("header").beginObject();

    // Only HttpFields that are not Http2Fields get a firstLine key.
    if (fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
      HttpFields httpFields = (HttpFields) fields;
      jsonWriter.name("firstLine").value(httpFields.getFirstLine());
    }

    // Headers go into an array of name/value objects, which keeps their order and any repeated
    // names that a JSON object's keys could not hold.
    jsonWriter.name("headers").beginArray();
    int fieldCount = fields.getFieldCount();
    for (int i = 0; i < fieldCount; i++) {
      String name = fields.getFieldName(i);
      String value = fields.getFieldValue(i);
      jsonWriter.beginObject();
      jsonWriter.name("name").value(name);
      jsonWriter.name("value").value(value);
      jsonWriter.endObject();
    }
    jsonWriter.endArray();

    jsonWriter.endObject();
  }

  protected void writeBody(byte[] entityBody, String charsetName, boolean decoded) throws IOException {
    // A null body leaves out the "body" key altogether.
    if (entityBody == null) {
      return;
    }
    jsonWriter.name("body").beginObject();

    // Use the decoded text unless it contains invalid characters.
    String text = BodyDecoder.decodeWithCharset(charsetName, entityBody);
    // The text form is written with the charset it was decoded with, so a reader can tell how the
    // bytes became text.
    if (!hasInvalidXmlChar(text)) {
      jsonWriter.name("text").value(text);
      jsonWriter.name("charset").value(charsetName);
    } else {
      // Otherwise write the body as Base64.
      jsonWriter.name("encoding").value("base64");
      // Encodes the same bytes that were passed in, so after a successful decode these are the
      // decoded bytes, not the bytes as received.
      String base64 = Base64.getEncoder().encodeToString(entityBody);
      jsonWriter.name("encoded").value(base64);
    }

    // The decoded flag is written only when true, so its absence covers both unencoded bodies and
    // failed decodes.
    if (decoded) {
      jsonWriter.name("decoded").value(decoded);
    }
    jsonWriter.endObject();
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable is thrown as it is, without
    // wrapping.
    throw (T) thrown;
  }

}
