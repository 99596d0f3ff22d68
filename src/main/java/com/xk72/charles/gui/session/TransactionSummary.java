/*
 * Builds a short one-line description of a transaction from its body and caches it per
 * transaction. Request bodies yield AMF method names or a JSON object's "method" field. Response
 * bodies yield image dimensions or SWF frame size, version and frame rate. Transactions are held
 * weakly, and only non-null summaries are cached.
 */
package com.xk72.charles.gui.session;

import com.evtavia.amf.AmfContext;
import com.xk72.amf.rpc.AMFMethod;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.lib.ImageInfo;
import com.xk72.charles.gui.transaction.viewers.json.AbstractJsonViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.xk72.json.OrderedJsonObject;
import com.app.proxy.Fields;

import java.io.IOException;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanreren.swf.SwfReader;

public final class TransactionSummary {

  private static WeakHashMap<Transaction, Object> summaryCache = new WeakHashMap<>();

  public static Object getSummary(Transaction transaction) {
    synchronized (summaryCache) {
      // The lock is released before building, so two threads may build the same summary and the
      // later put wins. A null result is rebuilt on every call.
      if (summaryCache.containsKey(transaction))
        return summaryCache.get(transaction);
    }

    Object summary;
    if ((summary = buildSummary(transaction)) != null) {
      synchronized (summaryCache) {
        summaryCache.put(transaction, summary);
      }
    }
    return summary;
  }

  private static Object buildSummary(Transaction transaction) {
    synchronized (transaction) {
      try {
        Fields requestHeader = transaction.getRequestHeader();
        if (requestHeader != null && transaction.hasRequestBody()) {
          String type = BodyDecoder.resolveContentType(requestHeader, true, transaction.getPath());
          if (type != null) {
            if (type.equals("application/x-amf") || type.equals("application/x-amf3-object")) {
              AmfContext context = new AmfContext();
              AMFRPC.AMFMethodList messages = AMFRPC.buildMethodList(transaction, AMFRPC.parseRequest(transaction.getDecodedRequestBody(), context), null);
              StringBuffer methodList = new StringBuffer();
              // Method names are joined with commas. For example, calls named login and getUser
              // give "login, getUser".
              for (AMFMethod call : messages) {
                if (methodList.length() > 0)
                  methodList.append(", ");
                methodList.append(call.getName());
              }
              return methodList.toString();
            }
          }

          // Reached when the type is not AMF and also when it is null.
          if (AbstractJsonViewer.isJsonContent(type, requestHeader, null)) {
            try {
              JSONObject request = new OrderedJsonObject(BodyDecoder.decodeText(requestHeader, transaction.getDecodedRequestBody()));
              // Throws when the body is not a JSON object or lacks a string "method" key. The
              // catch then falls through to the response checks.
              return request.getString("method");
            } catch (JSONException je) {
              // Just means this wasn't json after all.
            }
          }
        }

        Fields responseHeader = transaction.getResponseHeader();
        if (responseHeader != null && transaction.hasResponseBody()) {
          String type = BodyDecoder.resolveContentType(responseHeader, false, transaction.getPath());
          if (type != null && type.startsWith("image/")) {
            ImageInfo info = new ImageInfo();
            info.read(transaction.getDecodedResponseBodyStream());
            // An unreadable image falls through to the SWF test instead of returning.
            if (info.isValid())
              return info.getWidth() + "x" + info.getHeight();
          }

          // A matching SWF signature counts even when the content type says otherwise. The stream
          // is requested again for the full read.
          if ((type != null && type.equals("application/x-shockwave-flash")) ||
              SwfReader.readSignature(transaction.getDecodedResponseBodyStream())) {
            SwfReader swf = new SwfReader();
            // Dividing by 20 gives pixels. For example, an 11000 by 8000 twip frame yields a size
            // of 550x400.
            swf.read(transaction.getDecodedResponseBodyStream());
            // frame size is given in twips
            return (swf.getFrameRect().getWidth() / 20L) + "x" + (swf.getFrameRect().getHeight() / 20L) + " v" + swf.getSwfVersion() + " " + swf.getFrameRate() + "fps";
          }
        }
      } catch (IOException ioe) {
        // Doesn't matter
      }
    }
    // Null when no format matches, a header or body is missing, or an IOException occurs while
    // reading.
    return null;
  }

}
