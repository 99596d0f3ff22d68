/*
 * Builds an HTML error page from a classpath template and writes it to a client stream as a full
 * HTTP response: status line, headers and body. writeErrorResponse builds the headers, records
 * them on the transaction event when one is given, and then writes and flushes. buildErrorBody
 * fills the template's {title}, {message} and {exception} placeholders, either from the "errors"
 * resource bundle or from the exception. sendError is the short form with no event.
 */
package com.app.proxy;

import com.renleto.util.HtmlUtils;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpRequestWriter;
import com.renleto.util.Strings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorResponder {

    /**
     * Each message first checks isLoggable, so log strings are built only when FINER is enabled.
     */
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.ProxyErrors");

    /**
     * Returns writeErrorResponse's result: true once the response is flushed, false if writing
     * threw an IOException.
     */
    public static boolean sendError(int status, String messageKey, Exception e, OutputStream output) {
        // Sends the given status; without a message key the body uses the exception text.
        return writeErrorResponse(null, status, messageKey, e, output, true, true);
    }

    public static boolean writeErrorResponse(ProxyEvent event, int status, String messageKey, Exception e, OutputStream output, boolean requestHTTP10, boolean useConnectionHeader) {
        HttpRequestWriter requestWriter;
        // An existing HttpRequestWriter is reused; otherwise output is wrapped in a buffer, which
        // is why the flush below is needed.
        if (output instanceof HttpRequestWriter) {
            requestWriter = (HttpRequestWriter)output;
        }
        else {
            requestWriter = new HttpRequestWriter(new BufferedOutputStream(output));
        }

        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Charles Error \"" + messageKey + "\": " + e);
        }

        byte[] html = buildErrorBody(messageKey, e);

        HttpFields responseHeader = new HttpFields();
        if (requestHTTP10) {
            responseHeader.setResponseStatus("HTTP/1.0", status, reasonPhrase(status));
        }
        else {
            responseHeader.setResponseStatus("HTTP/1.1", status, reasonPhrase(status));
        }
        responseHeader.addField("Server", "Charles");
        responseHeader.addField("Cache-Control", "must-revalidate,no-cache,no-store");
        responseHeader.addField("Content-Type", "text/html;charset=ISO-8859-1");
        // This is the length in bytes of the ISO-8859-1 body, the same charset declared in
        // Content-Type.
        responseHeader.addField("Content-Length", String.valueOf(html.length));
        // HTTP/1.0 replies ask for the connection to close and HTTP/1.1 replies ask to keep it
        // alive. useConnectionHeader only chooses the header name, Connection or Proxy-Connection.
        if (requestHTTP10) {
            if (useConnectionHeader) {
                responseHeader.addField("Connection", "Close");
            }
            else {
                responseHeader.addField("Proxy-Connection", "Close");
            }
        }
        else {
            if (useConnectionHeader) {
                responseHeader.addField("Connection", "Keep-alive");
            }
            else {
                responseHeader.addField("Proxy-Connection", "Keep-alive");
            }
        }

        // The event is updated before writing, so it records the response even if the write below
        // fails.
        if (event != null) {
            event.setResponseHeader(responseHeader);
            event.setResponseSize(html.length);
            event.setEndTime(new Date());
        }

        try {
            requestWriter.writeFields(responseHeader, true);
            requestWriter.write(html);
            requestWriter.flush();
            return true;
        }
        catch (IOException e2) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "IOException writing http formatted error", e2);
            }
            return false;
        }
    }

    private static byte[] buildErrorBody(String messageKey, Exception e) {
        String result = loadErrorTemplate();
        if (messageKey != null) {
            // The bundle keys are the message key with a "title." or "message." prefix, so key "x"
            // reads title.x and message.x. A missing key makes ResourceBundle throw
            // MissingResourceException.
            result = Strings.replace(result, "{title}", HtmlUtils.escapeHtml(getBundleString("title." + messageKey)));
            result = Strings.replace(result, "{message}", HtmlUtils.escapeHtml(getBundleString("message." + messageKey)));
        }
        else {
            // Without a key, the title is fixed and the message is the exception's message, or
            // empty when there is no exception.
            result = Strings.replace(result, "{title}", "Failure");
            result = Strings.replace(result, "{message}", e != null ? HtmlUtils.escapeHtml(e.getMessage()) : "");
        }
        // Filled whether or not a message key was given; it stays empty only when there is no
        // exception.
        result = Strings.replace(result, "{exception}", e != null ? HtmlUtils.escapeHtml(e.toString()) : "");
        result = Strings.normalizeLineEndings(result);

        try {
            return result.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e2) {
            return result.getBytes();
        }
    }

    private static String reasonPhrase(int status) {
        // Only 403 has its own phrase; every other status, such as 502, is sent with "Error".
        switch (status) {
            case 403:
                return "Forbidden";
        }
        return "Error";
    }

    private static String loadErrorTemplate() {
        try {
            InputStream in = ErrorResponder.class.getResourceAsStream("/error.html");
            // If the template is missing, this plain text becomes the body; it has no
            // placeholders, so the replacements change nothing.
            if (in == null) {
                return "Error template missing";
            }

            StringBuffer result = new StringBuffer();
            byte[] data = new byte[8192];
            // Reads 8192-byte chunks until read returns -1 and decodes each chunk with the
            // platform default charset.
            for (int numRead = in.read(data, 0, 8192); numRead != -1; numRead = in.read(data, 0, 8192)) {
                result.append(new String(data, 0, numRead));
            }
            return result.toString();
        }
        catch (IOException e) {
            return "IOException reading error template: " + e;
        }
    }

    private static String getBundleString(String key) {
        return ResourceBundle.getBundle("errors").getString(key);
    }
}
