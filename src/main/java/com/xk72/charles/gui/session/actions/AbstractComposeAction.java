/*
 * Builds a new, editable request from a URL, method, optional content type and protocol version,
 * and adds it to the session given at construction. Subclasses supply the Swing action behaviour,
 * and the compose dialog calls compose once the user confirms. The header type is chosen by
 * protocol version, and every composed request starts with an empty body.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.net.URL;
import java.util.Date;

import javax.swing.AbstractAction;

public abstract class AbstractComposeAction extends AbstractAction {
  /**
   * One shared zero-length array serves as the initial body of every composed request.
   */
  private static final byte[] EMPTY_BODY = new byte[0];
  private final Session session;

  public AbstractComposeAction(String titleKey, Session session) {
    super(titleKey);
    this.session = session;
  }

  /**
   * The header is built from the transaction's protocol and file after their defaults are filled
   * in, so those two steps must come first.
   */
  public void compose(URL url, String method, String contentType, String protocolVersion) {
    Transaction t = new Transaction();
    t.setURL(url);
    // A URL whose protocol reads back as null or empty falls back to http.
    if (t.getProtocol() == null || t.getProtocol().isEmpty()) {
      t.setProtocol("http");
    }
    if (t.getFile() == null || t.getFile().isEmpty()) {
      t.setFile("/");
    }

    t.setStartTime(new Date());

    t.setMethod(method);
    HttpFields header;
    // Only the exact string "HTTP/2.0" selects HTTP/2 header fields. A null version becomes
    // HTTP/1.1, and any other string, such as "HTTP/1.0", is used as given.
    if ("HTTP/2.0".equals(protocolVersion)) {
      header = new Http2Fields();
      t.setProtocolVersion("HTTP/2.0");
    } else {
      header = new HttpFields();
      t.setProtocolVersion(protocolVersion == null ? "HTTP/1.1" : protocolVersion);
    }
    header.setRequestFields(method, t.getProtocol(), url.getHost(), url.getPort(), t.getFile(), t.getProtocolVersion(), false);
    header.setHost(url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()));
    // The User-Agent is built from the version name held by CharlesContext.
    header.setField("User-Agent", "Charles/" + CharlesContext.getInstance().getVersionName());
    // The header is added only for a non-empty value; the dialog passes null unless POST or PUT is
    // selected.
    if (contentType != null && !contentType.isEmpty()) {
      header.setField("Content-Type", contentType);
    }
    t.setRequestHeader(header);
    t.setRequestBody(EMPTY_BODY);

    EditableTransaction editableTransaction = new EditableTransaction(t);
    // The wrapper is given a "Select" property of true before it is handed to the session.
    editableTransaction.putProperty("Select", Boolean.TRUE);
    session.addEditableTransaction(editableTransaction);
  }

  /**
   * Runs the same steps as compose but returns the transaction instead of wrapping it and adding
   * it to a session.
   */
  private static Transaction buildTransaction(URL url, String method, String contentType, String protocolVersion) {
    Transaction t = new Transaction();
    t.setURL(url);
    if (t.getProtocol() == null || t.getProtocol().isEmpty()) {
      t.setProtocol("http");
    }
    if (t.getFile() == null || t.getFile().isEmpty()) {
      t.setFile("/");
    }

    t.setStartTime(new Date());

    t.setMethod(method);
    HttpFields header;
    if ("HTTP/2.0".equals(protocolVersion)) {
      header = new Http2Fields();
      t.setProtocolVersion("HTTP/2.0");
    } else {
      header = new HttpFields();
      t.setProtocolVersion(protocolVersion == null ? "HTTP/1.1" : protocolVersion);
    }
    header.setRequestFields(method, t.getProtocol(), url.getHost(), url.getPort(), t.getFile(), t.getProtocolVersion(), false);
    header.setHost(url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()));
    header.setField("User-Agent", "Charles/" + CharlesContext.getInstance().getVersionName());
    if (contentType != null && !contentType.isEmpty()) {
      header.setField("Content-Type", contentType);
    }
    t.setRequestHeader(header);
    t.setRequestBody(EMPTY_BODY);
    return t;
  }
}
