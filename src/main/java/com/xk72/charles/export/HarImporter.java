/*
 * Reads an HTTP Archive (HAR) JSON file as a token stream and turns each entry of its log into a
 * Transaction added to a Session, either the one passed in or a new one. importSession descends
 * into the log object, readLog finds the entries array, and readEntries builds one transaction per
 * entry. readEntries hands the request, response, timings, header, query and post data objects to
 * the matching readers, and each of them sets fields on that shared transaction. Unknown keys are
 * skipped. Work that needs several keys, such as header first lines, end times and timing offsets,
 * runs after the enclosing object closes, so key order inside that object mostly does not matter.
 */
package com.xk72.charles.export;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonToken;
import com.xk72.charles.lib.UrlCodec;
import com.xk72.charles.lib.AbstractFormBodyBuilder;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.FormUrlEncodedBodyBuilder;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.lib.multipart.MultipartAttachment;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartBodyBuilder;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.SessionJsonReader;
import com.app.proxy.Fields;
import com.app.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Holds no instance state beyond the static pattern, so one instance can import many files; all
 * parsing state lives in locals of each call.
 */
public final class HarImporter  implements SessionImporter {
    /**
     * Fallback pattern with whole seconds and a numeric zone offset such as +0000, tried only
     * after the ISO parser rejects a date string.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";


    public HarImporter() {
    }

    @Override
    public final Session importSession(File file, Session initialSession) throws IOException {
        // Transactions are appended to the given session; a fresh one is created only when null is
        // passed.
        Session session = initialSession;
        if (initialSession == null) {
            session = new Session();
        }

        // try-with-resources closes the reader whether parsing finishes or throws.
        try (SessionJsonReader in = new SessionJsonReader(new FileReader(file))) {
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                // Only the log object is read at the top level.
                if ("log".equals(name)) {
                    readLog(in, session);
                }
            }

            in.endObject();
        }
        return session;
    }

    private void readLog(SessionJsonReader in, Session session) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("version".equals(name)) {
                in.skipValue();
            } else if ("creator".equals(name)) {
                // The creator object is consumed without keeping any of its values.
                skipFields(in);
            }else if ("entries".equals(name)) {
                readEntries(in, session);
            } else {
                in.skipValue();
            }
        }

        in.endObject();
    }

    private void readEntries(SessionJsonReader in, Session session) throws IOException {
        in.beginArray();
        while (in.hasNext()) {
            Transaction tx = new Transaction();
            // Every imported transaction starts as COMPLETE; readResponse may replace this from
            // the custom status field, even with null.
            tx.setStatus(ProxyEventStatus.COMPLETE);
            // Stays null unless the entry has a timings object, in which case its send, wait and
            // receive offsets are applied once the entry closes.
            DateFormats dateFormats = null;
            // Holds "time" when it arrives before "startedDateTime", since the end time cannot be
            // computed without a start.
            Long totalDuration = null;

            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();

                if ("startedDateTime".equals(name)) {
                    try {
                        tx.setStartTime(parseDate(in.nextString()));
                        tx.setRequestBeginTime(tx.getStartTime());
                    } catch (ParseException e) {
                        throw new JsonParseException(e.getMessage(), e);
                    }

                    // Handles the reverse key order, e.g. time 250 read first, then a start of
                    // 10:00:00.000 gives an end of 10:00:00.250.
                    if (totalDuration != null) {
                        tx.setEndTime(new Date(tx.getStartTime().getTime() + totalDuration));
                    }

                } else if ("time".equals(name)) {
                    // Durations are fractional milliseconds and are rounded to whole ones, so
                    // 249.6 becomes 250.
                    long duration =  Math.round(in.nextDouble());
                    if (tx.getStartTime() != null) {
                        tx.setEndTime(new Date(tx.getStartTime().getTime() + duration));
                    } else {
                        totalDuration = duration;
                    }
                } else if ("request".equals(name)) {
                    readRequest(in, tx);
                } else if ("response".equals(name)) {
                    readResponse(in, tx);
                } else if ("serverIPAddress".equals(name)) {
                    // An IP literal is parsed without a name lookup; a failure surfaces as
                    // UnknownHostException, which is an IOException.
                    tx.setRemoteAddress(InetAddress.getByName(in.nextString()));
                } else if ("comment".equals(name)) {
                    // Entry and response comments both append to the same notes.
                    tx.appendNotes(in.nextString());
                } else if ("timings".equals(name)) {
                    dateFormats = readTimings(in, tx);
                } else {
                    in.skipValue();
                }

            }
            in.endObject();

            // Applied after the entry object closes, so the start time and the other entry fields
            // are already set whatever order the keys came in.
            if (dateFormats != null) {
                dateFormats.applyOffsets(tx);
            }

            session.addTransaction(tx);
        }
        in.endArray();
    }

    /**
     * Tries the ISO parser first, then DATE_PATTERN; if both fail, the thrown ParseException
     * carries the ISO parser's message with error offset 0.
     */
    private static Date parseDate(String sDate) throws ParseException {
        try {
            return ISODateTimeFormat.dateTime().parseDateTime(sDate).toDate();
        } catch (IllegalArgumentException e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
                return sdf.parse(sDate);
            } catch (ParseException e2) {
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    private DateFormats readTimings(SessionJsonReader in, Transaction tx) throws IOException {
        Long sendOffset = null;
        Long waitOffset = null;
        Long receiveOffset = null;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("dns".equals(name)) {
                tx.setDnsDuration(readDuration(in));
            } else if ("connect".equals(name)) {
                tx.setConnectDuration(readDuration(in));
            } else if ("ssl".equals(name)) {
                tx.setSslDuration(readDuration(in));
            } else if ("send".equals(name)) {
                sendOffset = readDuration(in);
            } else if ("wait".equals(name)) {
                waitOffset = readDuration(in);
            } else if ("receive".equals(name)) {
                receiveOffset = readDuration(in);
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        // Subtracts the SSL time from the connect time so the two stored phases don't overlap,
        // e.g. connect 120 and ssl 80 leaves connect at 40; this runs only when both were present
        // and not -1.
        if (tx.getConnectDuration() != null && tx.getSslDuration() != null) {
            tx.setConnectDuration(tx.getConnectDuration() - tx.getSslDuration());
        }
        // Always returns an object, even when send, wait and receive were all absent and every
        // offset is null.
        return new DateFormats(sendOffset, waitOffset, receiveOffset);
    }

    private static Long readDuration(SessionJsonReader in) throws IOException {
        long duration =  Math.round(in.nextDouble());
        // -1 marks a phase that doesn't apply and becomes null, so the setter leaves that phase
        // unset rather than recording a negative time.
        if (duration == -1) {
            return null;
        } else {
            return duration;
        }
    }

    private void readRequest(SessionJsonReader in, Transaction tx) throws IOException {
        String protocolVersion = null;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("method".equals(name)) {
                tx.setMethod(in.nextString());
            } else if ("headers".equals(name)) {
                tx.setRequestHeader(readHeaders(in));
            } else if ("headersSize".equals(name)) {
                // Negative sizes such as -1 leave the request header size unset.
                int size = in.nextInt();
                if (size >= 0) {
                    tx.setRequestHeaderSize(size);
                }
            } else if ("bodySize".equals(name)) {
                int size = in.nextInt();
                if (size >= 0) {
                    tx.setRequestSize(size);
                }
            } else if ("url".equals(name)) {
                // The parsed URL is what later makes tx.getFile() available for the request line.
                tx.setURL(UrlUtil.parseUrl(in.nextString()));
            } else if ("httpVersion".equals(name)) {
                protocolVersion = in.nextString();
                tx.setProtocolVersion(protocolVersion);
            } else if ("queryString".equals(name)) {
                // readQueryString returns null for an empty array, which clears any query.
                String query = readQueryString(in);
                tx.setQuery(query);
            } else if ("postData".equals(name)) {
                // A multipart boundary can only be taken from the Content-Type header if "headers"
                // came before "postData" in this object; otherwise the builder keeps its own
                // boundary.
                readPostData(in, tx);
            } else {
                in.skipValue();
            }
        }

        in.endObject();

        // Header rewriting waits until the object closes so method, URL, version and headers are
        // all known; if any of method, file or headers is missing, the plain Fields stay as read.
        if (tx.getMethod() != null && tx.getFile() != null && tx.getRequestHeader() != null) {
            Fields fields = tx.getRequestHeader();
            HttpFields httpFields;
            // HTTP/2 headers get no request line; only HTTP/1 headers receive one below.
            if ("HTTP/2.0".equals(protocolVersion)) {
                httpFields = new Http2Fields();
                httpFields.concat(fields);
            } else {
                httpFields = new HttpFields();
                httpFields.concat(fields);
                // Builds e.g. "GET /index.html HTTP/1.1", using HTTP/1.1 when the entry gave no
                // httpVersion.
                String firstLine = tx.getMethod() + ' ' + tx.getFile() + (protocolVersion != null ? (' ' + protocolVersion) : " HTTP/1.1");
                httpFields.setFirstLine(firstLine);
            }
            tx.setRequestHeader(httpFields);
        }
    }

    private void readResponse(SessionJsonReader in, Transaction tx) throws IOException {
        int statusCode = -1;
        String statusLine = null;
        String protocolVersion = null;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            // The enum constant name is tried first, then Transaction.statusFromString; if both
            // reject the text, the first IllegalArgumentException is rethrown.
            if ("_charlesStatus".equals(name)) {
                String string = in.nextNullableString();
                if (string != null) {
                    try {
                        ProxyEventStatus proxyEventStatus = ProxyEventStatus.valueOf(string);
                        tx.setStatus(proxyEventStatus);
                    } catch (IllegalArgumentException e) {
                        try {
                            ProxyEventStatus proxyEventStatus = Transaction.statusFromString(string);
                            tx.setStatus(proxyEventStatus);
                        } catch (IllegalArgumentException e2) {
                            throw e;
                        }
                    }
                } else {
                    // An explicit null clears the COMPLETE status set in readEntries.
                    tx.setStatus(null);
                }
            } else if ("status".equals(name)) {
                statusCode = in.nextInt();
            } else if ("statusText".equals(name)) {
                // status text may be null
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                } else {
                    statusLine = in.nextString();
                }
            } else if ("httpVersion".equals(name)) {
                protocolVersion = in.nextString();
            } else if ("headers".equals(name)) {
                tx.setResponseHeader(readHeaders(in));
            } else if ("headersSize".equals(name)) {
                tx.setResponseHeaderSize(in.nextInt());
            } else if ("bodySize".equals(name)) {
                tx.setResponseSize(in.nextInt());
            } else if ("content".equals(name)) {
                readContent(in, tx);
            } else if ("comment".equals(name)) {
                tx.appendNotes(in.nextString());
            } else {
                in.skipValue();
            }
        }
        in.endObject();

        // A response without httpVersion reuses the request's version, so both header blocks are
        // built the same way.
        if (protocolVersion == null) {
            protocolVersion = tx.getProtocolVersion();
        }

        // Both a status code and status text are needed to build a status line; a null statusText
        // leaves the headers as plain Fields.
        if (statusCode != -1 && statusLine != null && tx.getResponseHeader() != null) {
            Fields fields = tx.getResponseHeader();
            HttpFields httpFields;
            if ("HTTP/2.0".equals(protocolVersion)) {
                httpFields = new Http2Fields();
                httpFields.concat(fields);
            } else {
                httpFields = new HttpFields();
                httpFields.concat(fields);
                httpFields.setResponseStatus(protocolVersion, statusCode, statusLine);
            }
            tx.setResponseHeader(httpFields);
        }
    }

    private static void readPostData(SessionJsonReader in, Transaction tx) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("params".equals(name)) {
                // Starts as a URL-encoded form builder and is swapped for a multipart builder at
                // the first part that has a file name or content type; after that, every later
                // part goes into the multipart builder.
                AbstractFormBodyBuilder builder = new FormUrlEncodedBodyBuilder();

                in.beginArray();
                while (in.hasNext()) {
                    String paramName = null;
                    String paramValue = null;
                    String fileName = null;
                    String paramContentType = null;
                    in.beginObject();
                    while (in.hasNext()) {
                        String name2 = in.nextName();
                        if ("name".equals(name2)) {
                            paramName = in.nextNullableString();
                        } else if ("value".equals(name2)) {
                            paramValue = in.nextString();
                        } else if ("fileName".equals(name2)) {
                            fileName = in.nextString();
                        } else if ("contentType".equals(name2)) {
                            paramContentType = in.nextString();
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();

                    // A file part's value is Base64 text; the decoder throws
                    // IllegalArgumentException on malformed input.
                    if (fileName != null) {
                        MultipartAttachment multipartAttachment = new MultipartAttachment();
                        multipartAttachment.setClientFileName(fileName);
                        multipartAttachment.setBytes( Base64.getDecoder().decode( paramValue ));

                        MultipartBodyBuilder multipartBodyBuilder;
                        // The switch happens once: later file or typed parts reuse the builder
                        // that is already multipart.
                        if (builder instanceof MultipartBodyBuilder) {
                            multipartBodyBuilder = (MultipartBodyBuilder) builder;
                        } else {
                            multipartBodyBuilder = new MultipartBodyBuilder();
                            // The boundary is taken from the request's Content-Type only if
                            // headers were already read into the transaction.
                            if (tx.getRequestHeader() != null) {
                                String boundary = MultipartBody.parseBoundary( BodyDecoder.getContentType(tx.getRequestHeader()));
                                multipartBodyBuilder.setBoundary(boundary);
                            }
                            // Parts collected before the switch are copied over in order, e.g.
                            // name a, then file f, yields parts a and f in one multipart body.
                            multipartBodyBuilder.addAll(builder.getParts());
                            builder = multipartBodyBuilder;
                        }
                        multipartBodyBuilder.add(new MultipartNameValue(paramName, multipartAttachment, paramContentType));
                    } else if (paramContentType != null) {
                        // a part with a content type but no file name is a multipart text part
                        MultipartBodyBuilder multipartBodyBuilder;
                        if (builder instanceof MultipartBodyBuilder) {
                            multipartBodyBuilder = (MultipartBodyBuilder) builder;
                        } else {
                            multipartBodyBuilder = new MultipartBodyBuilder();
                            if (tx.getRequestHeader() != null) {
                                String boundary = MultipartBody.parseBoundary( BodyDecoder.getContentType(tx.getRequestHeader()));
                                multipartBodyBuilder.setBoundary(boundary);
                            }
                            multipartBodyBuilder.addAll(builder.getParts());
                            builder = multipartBodyBuilder;
                        }
                        multipartBodyBuilder.add(new MultipartNameValue(paramName, paramValue, paramContentType));
                    } else {
                        // Parts with neither a file name nor a content type stay plain name/value
                        // pairs of whichever builder is current.
                        builder.add(builder.createNameValue(paramName, (Object) paramValue));
                    }
                }
                in.endArray();
                // Encodes with the final builder, so the body is URL-encoded unless some part
                // forced the switch to multipart.
                tx.setRequestBody( builder.encodeBody());
                tx.setRequestBodyDecoded(true);
            } else if ("text".equals(name)) {
                // If both params and text are present, whichever key comes later sets the body.
                tx.setRequestBody(in.nextString().getBytes("UTF-8"));
                tx.setRequestBodyDecoded(true);
            } else {
                in.skipValue();
            }
        }
        in.endObject();
    }

    private static void readContent(SessionJsonReader in, Transaction tx) throws IOException {
        String text = null;
        String encoding = null;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("text".equals(name)) {
                text = in.nextString();
            } else if ("encoding".equals(name)) {
                encoding = in.nextString();
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        // A content object without text leaves the response body unset and not marked decoded.
        if (text != null) {
            // Only the "base64" encoding is decoded; text under any other or no encoding is stored
            // as its UTF-8 bytes.
            if ("base64".equals(encoding)) {
                tx.setResponseBody( Base64.getDecoder().decode(text));
            } else {
                tx.setResponseBody(text.getBytes("UTF-8"));
            }
            tx.setResponseBodyDecoded(true);
        }
    }

    private static String readQueryString(SessionJsonReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        in.beginArray();
        while (in.hasNext()) {
            StringBuilder pair = new StringBuilder();
            String key = null;
            String val = null;
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if ("name".equals(name)) {
                    key = in.nextString();
                } else if ("value".equals(name)) {
                    val = in.nextString();
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            // Each pair is encoded and followed by "&", e.g. q=1 and page=2 give "q=1&page=2&"
            // before the trailing "&" is trimmed below.
            pair.append(UrlCodec.encodeUriComponent(key));
            pair.append("=");
            pair.append(UrlCodec.encodeUriComponent(val));
            pair.append("&");
            sb.append(pair);
        }
        in.endArray();
        // Cutting one character removes the final "&"; an empty array returns null rather than an
        // empty string.
        if (sb.length() > 0) {
            sb.setLength(sb.length() -1);
            return sb.toString();
        } else {
            return null;
        }
    }

    private static Fields readHeaders(SessionJsonReader in) throws IOException {
        Fields headers = new Fields();
        in.beginArray();
        while (in.hasNext()) {
            String headerName = null;
            String headerValue = null;

            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if ("name".equals(name)) {
                    headerName = in.nextString();
                } else if ("value".equals(name)) {
                    headerValue = in.nextString();
                } else {
                    in.skipValue();
                }
            }
            in.endObject();

            // Entries without a name are dropped; each named entry goes to addField, so repeated
            // names are all passed on.
            if (headerName != null) {
                headers.addField(headerName, headerValue);
            }
        }
        in.endArray();

        return headers;
    }

    /**
     * Consumes an object by skipping every value; the name and version branches do nothing, so
     * each value reaches skipValue below.
     */
    private static void skipFields(SessionJsonReader in) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("name".equals(name)) {
                // skip
            } else if ("version".equals(name)) {
                // skip
            }
            in.skipValue();
        }
        in.endObject();
    }
}
