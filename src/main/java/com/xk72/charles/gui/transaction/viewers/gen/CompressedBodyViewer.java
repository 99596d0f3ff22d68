/*
 * Shows a transaction body that still has a content encoding and has not yet been decoded, as a
 * read-only hex and ASCII dump. acceptsTransaction checks the encoding header and the decoded flag
 * of the side picked by bit 0 of viewerId. buildView then loads that side's raw bytes into the one
 * text pane built in the constructor, which is reused for every view.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

public final class CompressedBodyViewer
  extends AbstractScrollPaneTransactionViewer
{
  private final HexAsciiTextPane textPane;

  public CompressedBodyViewer() {
    textPane = new CompressedBodyTextPane(this);
    textPane.setEditable(false);
    textPane.setLineWrap(false);
    UIUtils.styleTextComponent(textPane);
  }

  @Override
  public final String getTitle() {
    return "Compressed"; }

  @Override
  public final boolean acceptsTransaction(Transaction txn, int viewerId) {
    if (!hasBody(txn, viewerId)) { return false;
    }
    // An odd viewerId selects the request side and an even one selects the response. buildView
    // uses the same test, so both methods look at the same body.
    if ((viewerId & 0x1) != 0) {
      return (txn.getRequestContentEncoding() != null) && (!txn.isRequestBodyDecoded());
    }
    return (txn.getResponseContentEncoding() != null) && (!txn.isResponseBodyDecoded());
  }

  @Override
  public final ViewResult buildView(Transaction txn, int viewerId) {
    byte[] data;
    if ((viewerId & 0x1) != 0) {
      data = txn.getRequestBody();
    } else {
      data = txn.getResponseBody();
    }
    // A null body gives a null result rather than an empty pane.
    if (data != null) {
      textPane.setBytes(data);
      return new ViewResult(textPane);
    }
    return null;
  }

  @Override
  public final void addMouseListener(MouseListener listener) {
    textPane.addMouseListener(listener);
  }

  @Override
  public final int getTabOrder() {
    return 0;
  }
}
