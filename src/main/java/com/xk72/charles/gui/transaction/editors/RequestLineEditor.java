/*
 * Edits a request's method, URL and protocol version in a top row of fields, and its query
 * parameters in a table docked below. buildView rebuilds the URL without its query, loads the
 * query into an EncodedParamSet behind an editable table model, and hands the remaining setup to
 * TransactionFormLoader. setActive ends any pending edit, parses the URL field, and rejects a URL
 * that carries a query. It then writes the method, scheme, host, port, path, query and version
 * back to the transaction. When the version change crosses between HTTP/2.0 and any other version,
 * it replaces the request header object with the other kind and copies the ordinary headers and
 * the cookies across.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.UpDownTablePanel;
import com.xk72.charles.gui.transaction.editors.urlencoded.EditableURLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.EncodedParamSet;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public final class RequestLineEditor extends AbstractScrollPaneTransactionViewer {
  /**
   * This is the outer panel that getComponent returns; the parent's own component is docked in its
   * centre.
   */
  private final JPanel panel = new JPanel(LayoutFactory.buildLayout("ins 0", null, true, false)); //$NON-NLS-1$
  final JComboBox<String> methodBox;
  final JTextField urlField;
  final JComboBox<String> versionBox;
  private final JTable paramsTable;
  /**
   * Both fields are cleared by reset, and setActive writes back only while transaction is
   * non-null.
   */
  Transaction transaction;
  EncodedParamSet queryParams;

  public RequestLineEditor() {
    JPanel contentPanel = new JPanel(); {
      contentPanel.setLayout(new GridLayout(1, 1));
      // super.getComponent() has to name the parent explicitly, because this class overrides
      // getComponent to return the outer panel.
      contentPanel.add(super.getComponent());
    }
    panel.add(contentPanel, "dock center");

    JPanel lineEditorPanel = new JPanel();
    lineEditorPanel.setLayout(new MigLayout("wrap,fillx,ins r", "[]r[]r[]", "[]"));
    { // Method

      // The leading null entry is a blank choice, and the box is editable so that any method can
      // be typed.
      methodBox = new JComboBox<>(new String[]{null, "GET", "POST", "PUT", "DELETE", "HEAD", "TRACE", "OPTIONS"});
      methodBox.setEditable(true);
      lineEditorPanel.add(methodBox);

    } { // URL
      urlField = new JTextField(10);
      lineEditorPanel.add(urlField, "growx, push");
    } { // Version
      // HTTP/2.0 is the exact value that setActive checks when it chooses which kind of header
      // object to use.
      versionBox = new JComboBox<>(new String[]{null, "HTTP/1.0", "HTTP/1.1", "HTTP/2.0"});
      versionBox.setEditable(true);
      lineEditorPanel.add(versionBox);
    }
    panel.add(lineEditorPanel, "dock north");

    this.paramsTable = new QueryParamsJTable(this, "URLEncodedQueryEditor.TABLE_COLUMN_STATES"); // $NON-NLS-1$
    ContainerUtils.enableTerminateEditOnFocusLost(paramsTable);
    ContainerUtils.applyTableStyle(paramsTable);
    paramsTable.setRowSelectionAllowed(true);
    paramsTable.setColumnSelectionAllowed(false);
    paramsTable.setSurrendersFocusOnKeystroke(true);

    JPanel tablePanel = UpDownTablePanel.createPanel(paramsTable, 0);
    panel.add(tablePanel, "dock south");
  }

  @Override
  public String getTitle() {
    return "URL";
  }

  @Override
  public int getCapabilities() {
    return 4;
  }

  @Override
  public boolean acceptsTransaction(Transaction transaction, int index) {
    return true;
  }

  @Override
  public int getTabOrder() {
    return 300;
  }

  @Override
  public void reset() {
    super.reset();
    // With transaction cleared, setActive skips writing back until a new transaction is loaded.
    this.transaction = null;
    this.queryParams = null;
  }

  @Override
  public JComponent getComponent() {
    return panel;
  }

  @Override
  public ViewResult buildView(Transaction transaction, int index) {
    String url;
    try {
      // Only scheme, host, port and path are used, with no query or fragment, because the query is
      // edited in the table; a port of -1 leaves the port out of the text.
      URI uri = new URI(transaction.getProtocol(), null, transaction.getHost(), transaction.getPort(), transaction.getPath(), null, null);
      url = uri.toString();
      if (url.startsWith("//")) { //$NON-NLS-1$
        // URI inserts a leading "//" when no protocol is given
        url = url.substring(2);
      }
    } catch (URISyntaxException e) {
      CharlesContext.getInstance().error("Unexpected URI syntax exception in transaction", e); //$NON-NLS-1$
      // If the URI cannot be built, the transaction's own text form is used as the URL.
      url = transaction.toString();
    }

    String query = transaction.getQuery();
    if (query == null) {
      query = ""; //$NON-NLS-1$
    }

    Fields fields = getHeaders(transaction, index);

    // Parameters use the charset taken from the headers, or null when there are no headers at this
    // index.
    EncodedParamSet params = new EncodedParamSet(query, fields != null ? BodyDecoder.getHeaderCharset(fields) : null);

    paramsTable.setModel(new EditableURLEncodedParserTableModel(params));
    return new TransactionFormLoader(this, paramsTable, null, paramsTable.getTableHeader(), transaction, params, url);
  }

  private static EncodedParamSet createView(Transaction transaction, int index) {
    String query = transaction.getQuery();
    if (query == null) {
      query = ""; //$NON-NLS-1$
    }

    Fields fields = getHeaders(transaction, index);

    return new EncodedParamSet(query, fields != null ? BodyDecoder.getHeaderCharset(fields) : null);
  }

  @Override
  public boolean setActive(boolean silent) {
    if (!super.setActive(silent)) {
      return false;
    }

    // dispatch a fake focus lost event to the current focus owner
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focusOwner != null) {
      // A FOCUS_LOST event lets a field or cell editor that commits on focus loss commit now,
      // before the values are read below.
      focusOwner.dispatchEvent(new FocusEvent(focusOwner, FocusEvent.FOCUS_LOST, false, null));
    }

    // Stops any table cell still being edited, so that queryParams holds its latest values when it
    // is serialised below.
    ContainerUtils.stopAllCellEditing(paramsTable);

    try {
      if (transaction != null) {
        String url = urlField.getText();

        /* A URL containing a query string is rejected here; query parameters are edited in the table.
         * The exception is caught below and the tab refuses to become inactive. */

        URI c;
        // Without "://", "example.com:8080/a" would parse with "example.com" as its scheme; with
        // the prefix it gives scheme http, host example.com, port 8080 and path /a, so a URL
        // without a scheme is always stored as http.
        if (url.contains("://")) { //$NON-NLS-1$
          c = new URI(url);
        } else {
          // prepend a scheme so that URLs without one are parsed as host and path
          c = new URI("http://" + url); //$NON-NLS-1$
        }

        if (c.getQuery() != null) {
          throw new URISyntaxException(urlField.getText(), "Don't supply query string in here"); // $NON-NLS-1$
        }

        // The selected item may be the blank null entry or text the user typed.
        transaction.setMethod((String) methodBox.getSelectedItem());
        transaction.setProtocol(c.getScheme());
        transaction.setHost(c.getHost());
        // getPort returns -1 when the URL names no port, and that -1 is stored as is.
        transaction.setPort(c.getPort());
        transaction.setPath(c.getPath());

        // The query comes from the table's parameter set, not from the URL field; an empty set
        // clears the query to null.
        String queryString = queryParams.toString();
        if (queryString.length() > 0) {
          transaction.setQuery(queryString);
        } else {
          transaction.setQuery(null);
        }

        String newVersion = (String) versionBox.getSelectedItem();
        transaction.setProtocolVersion(newVersion);

        Fields headers = transaction.getRequestHeader();
        if (headers != null) {
          Fields oldHeaders = null;
          // Persist cookies and other headers

          if ("HTTP/2.0".equals(newVersion)) {
            // A move to HTTP/2.0 replaces a non-Http2Fields header object with a new Http2Fields,
            // and keeps the old one in oldHeaders for copying below.
            if (!(headers instanceof Http2Fields)) {
              oldHeaders = headers;
              headers = new Http2Fields();
            }
          } else {
            // A move to any other version, null included, replaces an Http2Fields with a new
            // HttpFields.
            if (headers instanceof Http2Fields) {
              oldHeaders = headers;
              headers = new HttpFields();
            }
          }

          ((HttpFields) headers).setRequestFields(transaction.getMethod(), transaction.getProtocol(), transaction.getHost(), transaction.getPort(), transaction.getFile(), transaction.getProtocolVersion(), false);
          // The Host value includes ":port" only when a port is set: example.com with port -1
          // gives "example.com", and with port 8080 it gives "example.com:8080".
          headers.setHost(transaction.getHost() + (transaction.getPort() < 0 ? "" : ":" + transaction.getPort())); //$NON-NLS-1$ //$NON-NLS-2$

          // Copying happens only when the header object was replaced; otherwise the existing
          // headers were updated in place above.
          if (oldHeaders != null) {
            int fc = oldHeaders.getFieldCount();
            for (int i = 0; i < fc; i++) {
              String name = oldHeaders.getFieldName(i);
              String value = oldHeaders.getFieldValue(i);

              // Pseudo-headers, Host and Cookie are skipped, because the request line and Host
              // were just set on the new object and the cookies are copied as a whole next.
              if (!Http2Fields.isPseudoHeader(name) && !"Host".equalsIgnoreCase(name) && !"Cookie".equalsIgnoreCase(name)) {
                headers.addField(name, value);
              }
            }
            headers.setCookies(oldHeaders.getCookies());
            // Only a replaced header object needs installing on the transaction.
            transaction.setRequestHeader(headers);
          }
        }
      }

      return true;

    } catch (URISyntaxException e) {
      if (!silent) {
        // When not silent, a FocusSelectRunnable is queued on the Swing event thread; in either
        // case returning false refuses the change of tab.
        SwingUtilities.invokeLater(new FocusSelectRunnable(this));
      }
      return false;
    }
  }
}
