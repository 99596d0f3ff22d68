/*
 * Writes a TransactionCollection as HTTP Archive version 1.2 JSON. writeToStream sorts the
 * transactions, wraps the stream in a UTF-8 writer and gives one JSONWriter to writeLog, which
 * emits the log header and one entry per transaction holding both a start and an end time. Each
 * entry is built by writeRequest, writeResponse and writeTimings, which call writeCookies,
 * writeHeaders, writeFormParams and writeMultipartParams to emit arrays. Because every helper
 * writes into the same JSONWriter, each must close exactly the object or array it opens, and every
 * key must be followed by exactly one value. JSON and I/O failures reach the caller unchecked
 * through sneakyThrow.
 */
package com.xk72.charles.export;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.EncodedParamSet;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.lib.multipart.MultipartAttachment;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.model.TransactionTimings;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;
import com.xk72.charles.model.TransactionComparator;
import com.app.proxy.Fields;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONWriter;

public class HarExporter extends ExporterBase {
    private static String formatName = "har";
    private static String description = "HTTP Archive";

    @Override
    public final String getFormatName() {
        return formatName;
    }

    @Override
    public final String getDescription() {
        return description;
    }

    @Override
    public final void writeToStream(TransactionCollection tc, OutputStream stream) {
        try {
            List<Transaction> transactions = tc.getTransactions();
            // Sorts the list returned by getTransactions in place, so entries appear in
            // TransactionComparator order.
            Collections.sort(transactions, new TransactionComparator());

            // Closing this writer also closes the caller's stream.
            try (OutputStreamWriter osw = new OutputStreamWriter(stream, "UTF-8")) {
                JSONWriter writer = new JSONWriter(osw);
                try {
                    writeLog(writer, transactions);
                } catch (JSONException e) {
                    // Wrapped so the single catch below rethrows JSON errors the same way as I/O
                    // errors.
                    throw new IOException(e);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Emits the top-level object holding "log", which carries the version, the creator name with
     * the running version, and the "entries" array.
     */
    private void writeLog(JSONWriter writer, List<Transaction> transactions) {
        writer.object();

        writer.key("log");
        writer.object();
        writer.key("version").value(harVersion);
        writer.key("creator").object().key("name").value("Charles Proxy").key("version").value(CharlesContext.getInstance().getVersionName()).endObject();
        
        writer.key("entries"); writer.array();
        for (Transaction transaction : transactions) {
            // Transactions without both timestamps cannot give startedDateTime or a duration, so
            // they are left out of the archive.
            if (transaction.getStartTime() == null || transaction.getEndTime() == null) {
                continue;
            }
            writer.object();
            {
                writer.key("startedDateTime").value(
                    ISODateTimeFormat.dateTime().print(new DateTime(transaction.getStartTime()))
                );
                // Total duration falls back to 0 when the timings cannot supply one.
                long totalDuration = TransactionTimings.getTotalDuration(transaction, 0L);
                writer.key("time").value(totalDuration);
                
                writer.key("request"); writeRequest(transaction, writer);
                writer.key("response"); writeResponse(transaction, writer);
                
                // serverIPAddress and comment are written only when a remote address or notes
                // exist, instead of as nulls.
                if (transaction.getRemoteAddress() != null) {
                    writer.key("serverIPAddress").value(transaction.getRemoteAddress().getHostAddress());
                }
                
                if (transaction.getNotes() != null) {
                    writer.key("comment").value(transaction.getNotes());
                }
                
                // no cache
                writer.key("cache").object().endObject();
                
                writer.key("timings"); writeTimings(transaction, writer);
            }
            writer.endObject();
        }
        writer.endArray();
        
        writer.endObject();

        writer.endObject();
    }

    /**
     * Writes the timings object, using -1 for any phase whose duration is unknown, as HAR expects.
     */
    private static void writeTimings(Transaction transaction, JSONWriter writer) {
        writer.object();

        writer.key("dns").value(transaction.getDnsDuration() != null ? transaction.getDnsDuration() : -1L);
        // Connect time includes the SSL time, following the HAR rule that ssl is part of connect:
        // connect 30 and ssl 20 give connect 50, ssl 20; connect 30 with no SSL value gives 30; no
        // connect value gives -1 whatever the SSL value.
        Long connectDuration = transaction.getConnectDuration() != null ? 
                transaction.getConnectDuration() + (transaction.getSslDuration() != null ? transaction.getSslDuration() : 0)
                : -1L;
        writer.key("connect").value(connectDuration);
        writer.key("ssl").value(transaction.getSslDuration() != null ? transaction.getSslDuration() : -1L);
        writer.key("send").value(TransactionTimings.getRequestDuration(transaction, -1L));
        long t = TransactionTimings.getResponseDuration(transaction, -1L);
        writer.key("wait").value(t);
        writer.key("receive").value(TransactionTimings.getDownloadDuration(transaction, -1L));
        
        writer.endObject();
    }

    /**
     * Writes the request object: method, URL, version, cookies, headers, query string, optional
     * postData and sizes.
     */
    private void writeRequest(Transaction transaction, JSONWriter writer) {
        writer.object();
        
        writer.key("method").value(transaction.getMethod());
        
        try {
            // The "url" key is written before toURL runs, so on MalformedURLException a null value
            // still completes the pair.
            writer.key("url").value(transaction.toURL());
        } catch (MalformedURLException e) {
            writer.value((String)null);
        }
        
        writer.key("httpVersion").value(transaction.getProtocolVersion());
        
        writer.key("cookies"); writeCookies(transaction.getRequestHeader(), writer);
        
        writer.key("headers"); writeHeaders(transaction.getRequestHeader(), writer);
        
        // queryString is always present; without a query it is an empty array.
        if (transaction.getQuery() != null) {
            EncodedParamSet eps = EncodedParamSet.fromTransaction(transaction);
            writer.key("queryString"); writeFormParams(eps, writer);
        } else {
            // empty
            writer.key("queryString");
            writer.array();
            writer.endArray();
        }

        // postData appears only when there is a request body; if the request header is null the
        // postData object is left empty.
        if (transaction.hasRequestBody()) {
            writer.key("postData");
            writer.object();
            {
                if (transaction.getRequestHeader() != null) {
                    writer.key("mimeType").value(BodyDecoder.getContentType(transaction.getRequestHeader()));
                    // Form-encoded bodies become a params list decoded with the header's charset,
                    // multipart bodies a params list of parts, and anything else the body text.
                    if (EncodedParamSet.isFormEncoded(transaction.getRequestHeader())) {
                        EncodedParamSet eps = new EncodedParamSet(transaction.getDecodedRequestBodyAsString(),
                                BodyDecoder.getHeaderCharset(transaction.getRequestHeader()));
                        writer.key("params"); writeFormParams(eps, writer);
                    } else if (MultipartBody.isMultipart(transaction.getRequestHeader())) {
                        try {
                            // If the multipart body cannot be parsed, the IOException comes from
                            // this constructor before the "params" key is written, so postData
                            // keeps only mimeType.
                            MultipartBody mb = new MultipartBody(transaction.getDecodedRequestBodyStream(),
                                    BodyDecoder.getContentType(transaction.getRequestHeader()));
                            writer.key("params"); writeMultipartParams(mb, writer);
                        } catch (IOException e) {
                        }
                    } else {
                        writer.key("text").value(transaction.getDecodedRequestBodyAsString());
                    }
                }
            }
            writer.endObject();
        }
        
        writer.key("headersSize").value(transaction.getRequestHeaderSize());
        writer.key("bodySize").value(transaction.getRequestSize());
        
        writer.endObject();
    }

    /**
     * Writes the response object: Charles status, HTTP status, status text, version, cookies,
     * headers, content, redirect, sizes and an optional error comment.
     */
    private void writeResponse(Transaction transaction, JSONWriter writer) {
        writer.object();

        // The underscore prefix marks a custom field in HAR, here Charles's own transaction status
        // next to the HTTP status code.
        writer.key("_charlesStatus").value(transaction.getStatus());
        writer.key("status").value(transaction.getResponseStatus());
        // The status description can only be read from HttpFields; any other header type, or a
        // ProxyException, gives a null statusText.
        if (transaction.getResponseHeader() instanceof HttpFields) {
            try {
                String statusText = ((HttpFields)transaction.getResponseHeader()).getResponseStatusDescription();
                writer.key("statusText").value(statusText);
            } catch (ProxyException ex) {
                writer.key("statusText").value((String)null);
            }
        } else {
            writer.key("statusText").value((String)null);
        }
        // An unknown response version is written as "" rather than null.
        writer.key("httpVersion").value(transaction.getResponseProtocolVersion() != null ? transaction.getResponseProtocolVersion() : "");
        
        writer.key("cookies"); writeCookies(transaction.getResponseHeader(), writer);
        
        writer.key("headers"); writeHeaders(transaction.getResponseHeader(), writer);
        
        writer.key("content");

        writer.object();
        {
            writer.key("size").value(transaction.getDecodedResponseSize());
            // Compression is the decoded size minus the size on the wire, written only when
            // positive: 10000 decoded bytes sent as 2500 give 7500.
            long delta = (transaction.getDecodedResponseSize()-transaction.getResponseSize());
            if (delta > 0) {
                writer.key("compression").value(delta);
            }
            if (transaction.getResponseHeader() != null) {
                String type = BodyDecoder.getContentType(transaction.getResponseHeader());
                writer.key("mimeType").value(type);
            } else {
                writer.key("mimeType").value((String)null);
            }
            if (transaction.hasResponseBody()) {
                String mimeType = BodyDecoder.getMimeType(transaction.getResponseHeader());
                if (mimeType != null && mimeType.startsWith("text/")) {
                    writer.key("text").value(transaction.getDecodedResponseBodyAsString());
                } else {
                    // base64 encode binary
                    try {
                        // The "text" key is written before the body is read, so if reading fails a
                        // null completes it and no encoding key follows.
                        writer.key("text").value(Base64.getEncoder().encodeToString(transaction.getDecodedResponseBody()));
                        writer.key("encoding").value("base64");
                    } catch (IOException e) {
                        writer.value((String)null);
                    }
                }
            }
        }
        writer.endObject();
        
        // redirectURL is always present: the Location header value, or null.
        if (transaction.getResponseHeader() != null && transaction.getResponseHeader().get("Location") != null) {
            writer.key("redirectURL").value(transaction.getResponseHeader().get("Location"));
        } else {
            writer.key("redirectURL").value((String)null);
        }
        
        writer.key("headersSize").value(transaction.getResponseHeaderSize());
        writer.key("bodySize").value(transaction.getResponseSize());
        
        // A failed transaction carries its exception description in the response comment.
        if (transaction.getException() != null) {
            Exception ex = transaction.getException();
            writer.key("comment").value(StringUtils.describeException(ex));
        }
        
        writer.endObject();
    }

    /**
     * Each multipart part becomes an object: attachments give fileName, contentType and their
     * bytes in base64, while other parts give a contentType only when one is set, and their value
     * as is.
     */
    private static void writeMultipartParams(MultipartBody mb, JSONWriter writer) {
        writer.array();
        {
            int size = mb.size();
            for (int i=0; i<size; i++) {
                writer.object();
                MultipartNameValue pair = mb.getPart(i);
                writer.key("name").value(pair.getName());
                if (pair.isAttachment()) {
                    // isAttachment is relied on to mean the value is a MultipartAttachment; the
                    // cast would fail otherwise.
                    MultipartAttachment attachment = (MultipartAttachment)pair.getValue();
                    writer.key("fileName").value(attachment.getClientFileName());
                    writer.key("contentType").value(pair.getContentType());
                    writer.key("value").value(Base64.getEncoder().encodeToString(attachment.getBytes()));
                } else {
                    if (pair.getContentType() != null) {
                        writer.key("contentType").value(pair.getContentType());
                    }
                    writer.key("value").value(pair.getValue());
                }
                writer.endObject();
            }
        }
        writer.endArray();
    }

    /**
     * One name/value object per parameter, in set order; a parameter without a value, such as "a"
     * in "a&b=2", gets "".
     */
    private static void writeFormParams(EncodedParamSet eps, JSONWriter writer) {
        writer.array();
        {
            int size = eps.size();
            for (int i=0; i<size; i++) {
                writer.object();
                {
                    writer.key("name").value(eps.getPair(i).getName());
                    String value = eps.getPair(i).getValue();
                    writer.key("value").value(value != null ? value : "");
                }
                writer.endObject();
            }
        }
        writer.endArray();
    }
    
    /**
     * Each header field becomes its own object in order, so repeated names stay separate entries;
     * null headers give an empty array.
     */
    private static void writeHeaders(Fields headers, JSONWriter writer) {
        writer.array(); // headers are always written, even if there are none
        {
            if (headers != null) {
                int size = headers.getFieldCount();
                for (int i = 0; i < size; i++) {
                    writer.object();
                    {
                        writer.key("name").value(headers.getFieldName(i));
                        writer.key("value").value(headers.getFieldValue(i));
                    }
                    writer.endObject();
                }
            }
        }
        writer.endArray();
    }

    /**
     * Both Cookie and Set-Cookie headers are parsed from the same Fields, so one method serves
     * requests and responses; plain cookies come first, then set-cookies with their attributes and
     * the custom _maxAge.
     */
    private static void writeCookies(Fields headers, JSONWriter writer) {
        writer.array();
        if (headers != null) {
            List<Cookie> cookies = Cookie.parseCookieHeaders(headers);
            for (Cookie c : cookies) {
                writer.object();
                {
                    writer.key("name").value(c.getName());
                    writer.key("value").value(c.getValue());
                }
                writer.endObject();
            }
            List<SetCookie> setCookies = SetCookie.parseSetCookieHeaders(headers);
            for (SetCookie c2 : setCookies) {
                writer.object();
                {
                    writer.key("name").value(c2.getName());
                    writer.key("value").value(c2.getValue());
                    writer.key("path").value(c2.getPath());
                    writer.key("domain").value(c2.getDomain());
                    writer.key("expires").value(c2.getExpires());
                    writer.key("httpOnly").value(c2.isHttpOnly());
                    writer.key("secure").value(c2.isSecure());
                    writer.key("comment").value(c2.getComment());
                    writer.key("_maxAge").value(c2.getMaxAge());
                }
                writer.endObject();
            }
        }
        writer.endArray();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * The HAR format version written as log.version.
     */
    private static final String harVersion = "1.2";

}
