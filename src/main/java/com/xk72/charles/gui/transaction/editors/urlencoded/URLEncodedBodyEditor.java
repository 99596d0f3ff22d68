/*
 * Shows a POST body of form parameters as an editable Name/Value table and writes the edits back
 * into the transaction. buildView parses the body into an EncodedParamSet, binds it to the table,
 * and keeps the transaction and the request/response index. setActive then commits open cell
 * edits, re-encodes the set into the body and rewrites the Content-Type header. reset drops the
 * transaction, so a later setActive writes nothing back.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.UpDownTablePanel;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.EncodedParamSet;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

public final class URLEncodedBodyEditor extends AbstractScrollPaneTransactionViewer {

  private final JPanel panel = new JPanel();
  private final JTable table;

  /**
   * Set by buildView and read by setActive; null means there is nothing to write back.
   */
  private Transaction transaction;
  /**
   * The requestResponse index from buildView; its low bit picks the Content-Type that setActive
   * writes.
   */
  private int selectedIndex;
  /**
   * Shared with the table model, so cell edits land in this set and setActive re-encodes them.
   */
  private EncodedParamSet parser;

  public URLEncodedBodyEditor() {
    panel.setLayout(new BorderLayout());
    panel.add(super.getComponent(), BorderLayout.CENTER);

    table = new MemoryJTable("URLEncodedBodyEditor.TABLE_COLUMN_STATES") {
      @Override
      protected void layoutColumns() {
        // Column 0 is grown by 5 and column 1 takes the rest.
        ContainerUtils.growColumnWidth(this, 0, 5);
        ContainerUtils.fitColumnToRemaining(this, 1);
      }
    };
    ContainerUtils.enableTerminateEditOnFocusLost(table);
    ContainerUtils.applyTableStyle(table);

    final JPanel tablePanel = UpDownTablePanel.createPanel(table, 0);

    panel.add(tablePanel, BorderLayout.SOUTH);
  }

  @Override
  public final JComponent getComponent() {
    return panel;
  }

  @Override
  public final String getTitle() {
    return "Form";
  }

  @Override
  public final boolean acceptsTransaction(Transaction transaction, int requestResponse) {
    // Only POST passes, matched case-insensitively, so "post" is accepted and a null method is
    // rejected.
    if (transaction.getMethod() == null || !transaction.getMethod().equalsIgnoreCase("POST")) {
      return false;
    }

    Fields fields = FieldsProvider.getHeaders(transaction, requestResponse);
    if (fields != null) {
      String contentType = BodyDecoder.getContentType(fields);

      // A missing Content-Type, or missing headers, is accepted; any other value must equal one of
      // the two strings exactly, so "application/json" returns false.
      if (contentType == null || contentType.equals("application/x-www-form-urlencoded") || contentType.equals("application/x-www-urlencoded")) {
        // ok
      } else {
        return false;
      }
    }
    return true;
  }

  @Override
  public final ViewResult buildView(Transaction transaction, int requestResponse) {
    this.transaction = transaction;
    this.selectedIndex = requestResponse;

    final Fields fields = FieldsProvider.getHeaders(transaction, requestResponse);

    byte[] bodyBytes = getBody(transaction, requestResponse);
    // The bytes are decoded with the platform default charset, and a null body parses as an empty
    // string.
    String body = bodyBytes != null ? new String(bodyBytes) : "";

    parser = new EncodedParamSet(body, BodyDecoder.getHeaderCharset(fields));

    table.setModel(new EditableURLEncodedParserTableModel(parser));

    return new ViewResult(table);
  }

  @Override
  public final void reset() {
    super.reset();
    transaction = null;
  }

  @Override
  public final boolean setActive(boolean activeMode) {
    if (!super.setActive(activeMode)) {
      return false;
    }
    // Open cell edits are committed before any write-back.
    ContainerUtils.stopAllCellEditing(table);

    if (transaction != null) {
      // An empty encoding stores a null body rather than zero bytes.
      String encoded = parser.toString();
      final byte[] bytes;
      if (encoded.length() > 0) {
        bytes = encoded.getBytes();
      } else {
        bytes = null;
      }
      setBody(transaction, selectedIndex, bytes);

      Fields fields = FieldsProvider.getHeaders(transaction, selectedIndex);
      if (fields == null) {
        return true;
      }
      fields.removeField("Content-Type");
      // Any earlier Content-Type is removed first. An odd index such as 1 then gets
      // application/x-www-form-urlencoded, and an even one gets application/x-www-urlencoded.
      boolean request = (selectedIndex & 1) != 0;
      if (request) {
        fields.addField("Content-Type", "application/x-www-form-urlencoded");
      } else {
        fields.addField("Content-Type", "application/x-www-urlencoded");
      }
    }
    return true;
  }
}
