/*
 * Rebuilds proxy transactions from JSON and appends them to a session. importSession opens the
 * file as UTF-8 and passes each array element to readTransaction. readTransaction switches on each
 * key and hands the nested objects (times, durations, SSL, ALPN, request, response) to helpers,
 * each of which consumes exactly one object from beginObject to endObject. Unknown keys are logged
 * and skipped at every level, so extra fields never stop an import, while values that can't be
 * read end the import with an exception. Header parsing reads the protocol version set so far, so
 * key order within a transaction matters.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonToken;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.app.proxy.ProxyEventStatus;
import com.app.proxy.ProxyException;
import com.xk72.lib.SessionJsonReader;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.logging.Logger;

/*
Reads a session stored as a JSON array of transactions.
*/
public final class SessionJsonImporter extends ValueParser implements SessionImporter {
  /**
   * Shared by the static and instance readers to report skipped keys; the logger name is fixed
   * text, not taken from the class.
   */
  private static final Logger logger = Logger.getLogger("com.xk72.charles.export.SessionJSONImporter");

  @Override
  @SneakyThrows
  public final Session importSession(File f, Session fileToEdit) {
    final Session s = (fileToEdit != null) ? fileToEdit : new Session();
    try (var jsonReader = new SessionJsonReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
      jsonReader.beginArray();
      while (jsonReader.hasNext()) {
        final Transaction t = readTransaction(jsonReader);
        // Each transaction is added as soon as it is read, so if a later element fails, a
        // passed-in session already holds the earlier ones.
        s.addTransaction(t);
      }
      jsonReader.endArray();
    }
    return s;
  }

  /**
   * Consumes one transaction object. Keys may come in any order, and a repeated key calls the same
   * setter again. Header parsing is the exception: it depends on protocolVersion having been read
   * before request or response.
   */
  private Transaction readTransaction(SessionJsonReader jsonReader) {
    final var transaction = new Transaction();

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();

      if ("status".equals(name)) {
        final var actualStatusName = jsonReader.nextNullableString();
        if (actualStatusName != null) {
          // Tries the exact enum constant name first; Transaction.statusFromString gets a chance
          // only if valueOf rejects the string.
          try {
            transaction.setStatus(ProxyEventStatus.valueOf(actualStatusName));
          }
          catch (IllegalArgumentException e) {
            try {
              // not an enum constant name; fall back to Transaction's own status parsing
              transaction.setStatus(Transaction.statusFromString(actualStatusName));
            }
            catch (IllegalArgumentException e2) {
              // When both lookups fail, the valueOf exception is rethrown, so the error comes from
              // the enum lookup rather than the fallback.
              throw e;
            }
          }
        }
        else {
          // An explicit JSON null clears the status rather than leaving any earlier value.
          transaction.setStatus(null);
        }
      }

      else if ("method".equals(name)) {
        transaction.setMethod(jsonReader.nextNullableString());
      }
      else if ("protocolVersion".equals(name)) {
        transaction.setProtocolVersion(jsonReader.nextNullableString());
      }
      else if ("scheme".equals(name)) {
        // The JSON key is scheme, but the value is stored through setProtocol.
        transaction.setProtocol(jsonReader.nextNullableString());
      }
      else if ("host".equals(name)) {
        transaction.setHost(jsonReader.nextNullableString());
      }
      else if ("port".equals(name)) {
        // A JSON null port becomes -1, e.g. "port": null gives -1 and "port": 8443 gives 8443.
        int port = -1;
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
        }
        else {
          port = jsonReader.nextInt();
        }
        transaction.setPort(port);
      }
      else if ("actualPort".equals(name)) {
        // Unlike port, actualPort has no null branch, so the value must be a number.
        transaction.setActualPort(jsonReader.nextInt());
      }
      else if ("path".equals(name)) {
        transaction.setPath(jsonReader.nextNullableString());
      }
      else if ("query".equals(name)) {
        transaction.setQuery(jsonReader.nextNullableString());
      }

      else if ("remoteAddress".equals(name)) {
        // Address strings are turned into addresses by parseAddress from the ValueParser base.
        transaction.setRemoteAddress(parseAddress(jsonReader.nextNullableString()));
      }
      else if ("clientAddress".equals(name)) {
        transaction.setClientAddress(parseAddress(jsonReader.nextNullableString()));
      }

      else if ("times".equals(name)) {
        readTimes(jsonReader, transaction);
      }
      else if ("durations".equals(name)) {
        readDurations(jsonReader, transaction);
      }
      else if ("speeds".equals(name)) {
        // Speeds and total size are skipped on import, not stored.
        jsonReader.skipValue();
      }
      else if ("totalSize".equals(name)) {
        jsonReader.skipValue();
      }
      else if ("ssl".equals(name)) {
        readSsl(jsonReader, transaction);
      }
      else if ("alpn".equals(name)) {
        readAlpn(jsonReader, transaction);
      }
      else if ("request".equals(name)) {
        readRequest(jsonReader, transaction);
      }
      else if ("response".equals(name)) {
        readResponse(jsonReader, transaction);
      }
      else if ("tunnel".equals(name)) {
        transaction.setTunnel(jsonReader.nextBoolean());
      }
      else if ("keptAlive".equals(name)) {
        transaction.setKeptAlive(jsonReader.nextBoolean());
      }
      else if ("webSocket".equals(name)) {
        transaction.setWebSocket(jsonReader.nextBoolean());
      }
      else if ("notes".equals(name)) {
        transaction.setNotes(jsonReader.nextString());
      }
      else if ("exception".equals(name)) {
        // The exception is rebuilt as a ProxyException that carries only the message text.
        transaction.setException(new ProxyException(jsonReader.nextString()));
      }
      else {
        // skipValue skips the whole value, including a nested object or array, which leaves the
        // reader positioned on the next key.
        logger.warning("Ignoring transaction key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
    return transaction;
  }

  /**
   * Each time string goes through parseDate from the base class; keys may appear in any order.
   */
  private void readTimes(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("start".equals(name)) {
        transaction.setStartTime(parseDate(jsonReader.nextNullableString()));
      }
      else if ("requestBegin".equals(name)) {
        transaction.setRequestBeginTime(parseDate(jsonReader.nextNullableString()));
      }
      else if ("requestComplete".equals(name)) {
        transaction.setRequestCompleteTime(parseDate(jsonReader.nextNullableString()));
      }
      else if ("responseBegin".equals(name)) {
        transaction.setResponseBeginTime(parseDate(jsonReader.nextNullableString()));
      }
      else if ("end".equals(name)) {
        transaction.setEndTime(parseDate(jsonReader.nextNullableString()));
      }
      else {
        logger.warning("Ignoring times key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  private void readDurations(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("total".equals(name) || "request".equals(name) || "response".equals(name) || "latency".equals(name)) {
        // not stored on the transaction
        jsonReader.skipValue();
      }
      else if ("dns".equals(name)) {
        transaction.setDnsDuration(jsonReader.nextDuration());
      }
      else if ("connect".equals(name)) {
        transaction.setConnectDuration(jsonReader.nextDuration());
      }
      else if ("ssl".equals(name)) {
        transaction.setSslDuration(jsonReader.nextDuration());
      }
      else if ("end".equals(name)) {
        // An end key here also sets the end time, so whichever of times.end and durations.end is
        // read last wins.
        transaction.setEndTime(parseDate(jsonReader.nextNullableString()));
      }
      else {
        logger.warning("Ignoring durations key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Reads the TLS protocol and cipher suite; both accept JSON null.
   */
  private static void readSsl(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("protocol".equals(name)) {
        transaction.setSslProtocol(jsonReader.nextNullableString());
      }
      else if ("cipherSuite".equals(name)) {
        transaction.setCipherSuite(jsonReader.nextNullableString());
      }
      else {
        logger.warning("Ignoring SSL key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  private static void readAlpn(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("protocol".equals(name)) {
        transaction.setAlpnProtocol(jsonReader.nextNullableString());
      }
      else {
        logger.warning("Ignoring ALPN key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Only sizes, header and body are stored. mimeType, charset and contentEncoding at this level
   * are skipped, so a body's charset comes only from the body object.
   */
  private void readRequest(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("sizes".equals(name)) {
        readRequestSizes(jsonReader, transaction);
      }
      else if ("mimeType".equals(name)) {
        jsonReader.skipValue();
      }
      else if ("charset".equals(name)) {
        jsonReader.skipValue();
      }
      else if ("contentEncoding".equals(name)) {
        jsonReader.skipValue();
      }
      else if ("header".equals(name)) {
        // The header type is picked from the protocol version already on the transaction, so
        // protocolVersion must come before request in the JSON for HTTP/2 headers to be built as
        // Http2Fields.
        transaction.setRequestHeader(readHeaders(jsonReader, transaction.getProtocolVersion()));
      }
      else if ("body".equals(name)) {
        // A null body, which means neither text nor encoding was given, leaves the request body
        // unset.
        final EncodedBody body = readBody(jsonReader);
        if (body != null) {
          transaction.setRequestBody(body.bytes);
          transaction.setRequestBodyDecoded(body.encoded);
        }
      }
      else {
        logger.warning("Ignoring request key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * The header size is read as an int and the body size as a long, so body sizes beyond the int
   * range are accepted.
   */
  private static void readRequestSizes(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("headers".equals(name)) {
        transaction.setRequestHeaderSize(jsonReader.nextInt());
      }
      else if ("body".equals(name)) {
        transaction.setRequestSize(jsonReader.nextLong());
      }
      else {
        logger.warning("Ignoring request size key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  private void readResponse(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("sizes".equals(name)) {
        readResponseSizes(jsonReader, transaction);
      }
      else if ("status".equals(name)) {
        // The status here is skipped; status is taken only from the transaction-level key.
        jsonReader.skipValue();
      }
      else if ("mimeType".equals(name)) {
        jsonReader.skipValue();
      }
      else if ("charset".equals(name)) {
        jsonReader.skipValue();
      }
      else if ("contentEncoding".equals(name)) {
        jsonReader.skipValue();
      }
      else if ("header".equals(name)) {
        // Same protocol-version ordering rule as for request headers.
        transaction.setResponseHeader(readHeaders(jsonReader, transaction.getProtocolVersion()));
      }
      else if ("body".equals(name)) {
        final EncodedBody body = readBody(jsonReader);
        if (body != null) {
          transaction.setResponseBody(body.bytes);
          transaction.setResponseBodyDecoded(body.encoded);
        }
      }
      else {
        logger.warning("Ignoring response key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  private static void readResponseSizes(SessionJsonReader jsonReader, Transaction transaction) {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("headers".equals(name)) {
        transaction.setResponseHeaderSize(jsonReader.nextInt());
      }
      else if ("body".equals(name)) {
        transaction.setResponseSize(jsonReader.nextLong());
      }
      else {
        logger.warning("Ignoring response size key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Only the exact string HTTP/2.0 selects Http2Fields; null or any other version, e.g. HTTP/1.1,
   * gets plain HttpFields.
   */
  private HttpFields readHeaders(SessionJsonReader jsonReader, String protocolVersion) {
    final HttpFields fields = "HTTP/2.0".equals(protocolVersion) ? new Http2Fields() : new HttpFields();
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();

      if ("firstLine".equals(name)) {
        fields.setFirstLine(jsonReader.nextNullableString());
      }
      else if ("headers".equals(name)) {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
          // Each array element is one header line, added in array order.
          readHeaderLine(jsonReader, fields);
        }
        jsonReader.endArray();
      }

      else {
        logger.warning("Ignoring header key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();

    return fields;
  }

  /**
   * A line with no name, or a null name, is dropped; a null value is still passed to addField
   * together with its name.
   */
  private static void readHeaderLine(SessionJsonReader jsonReader, Fields fields) {
    String name = null, value = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name1 = jsonReader.nextName();
      if ("name".equals(name1)) {
        name = jsonReader.nextNullableString();
      }
      else if ("value".equals(name1)) {
        value = jsonReader.nextNullableString();
      }
      else {
        logger.warning("Ignoring header line key: " + name1);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();

    if (name != null) {
      fields.addField(name, value);
    }
  }

  /**
   * Builds the body bytes from one of two forms. text wins whenever it is present: BodyDecoder
   * turns it into bytes with the given charset and ignores encoding, e.g.
   * {"text":"a","encoding":"base64"} takes the text branch. Otherwise base64 is the only accepted
   * encoding, and any other encoding name throws. With neither key, or both null, it returns null
   * and the caller leaves the body unset. The decoded flag is passed into the result unchanged.
   */
  private static EncodedBody readBody(SessionJsonReader jsonReader) {
    String text = null, encoding = null, encoded = null, charset = null;
    boolean decoded = false;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      final String name = jsonReader.nextName();
      if ("text".equals(name)) {
        text = jsonReader.nextNullableString();
      }
      else if ("charset".equals(name)) {
        charset = jsonReader.nextNullableString();
      }
      else if ("encoding".equals(name)) {
        encoding = jsonReader.nextNullableString();
      }
      else if ("encoded".equals(name)) {
        encoded = jsonReader.nextNullableString();
      }
      else if ("decoded".equals(name)) {
        decoded = jsonReader.nextBoolean();
      }
      else {
        logger.warning("Ignoring header key: " + name);
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();

    if (text != null) {
      return new EncodedBody(BodyDecoder.encodeWithCharset(charset, text), decoded);
    }

    if (encoding != null) {
      if ("base64".equals(encoding)) {
        return new EncodedBody(Base64.getDecoder().decode(encoded), decoded);
      }
      else {
        throw new IllegalStateException("Unsupported body encoding: " + encoding);
      }
    }

    return null;
  }
}
