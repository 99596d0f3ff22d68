/*
 * Shows any transaction body as a read-only hex and ASCII dump. It accepts every transaction whose
 * chosen side has a body, and it reuses one text pane, built once in the constructor, for each
 * view.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

public final class HexBodyViewer
  extends AbstractScrollPaneTransactionViewer
{
  private final HexAsciiTextPane textPane;

  public HexBodyViewer() {
    textPane = new HexBodyTextPane(this);
    textPane.setEditable(false);
    textPane.setLineWrap(false);
    UIUtils.styleTextComponent(textPane);
  }

  @Override
  public final String getTitle() {
    return "Hex";
  }

  @Override
  public final boolean acceptsTransaction(Transaction txn, int viewerId) {
    return hasBody(txn, viewerId); }

  @Override
  public final ViewResult buildView(Transaction txn, int viewerId) {
    byte[] bytes;
    // getBody picks the request or response side from viewerId. A null body returns null and skips
    // setBytes, so the pane keeps the bytes it showed last.
    if ((bytes = getBody(txn, viewerId)) != null) {
      textPane.setBytes(bytes);
      return new ViewResult(textPane);
    }
    return null;
  }

  @Override
  public final void addMouseListener(MouseListener listener) {
    // Listeners are attached to the text pane itself, so they receive clicks made on the dump.
    textPane.addMouseListener(listener);
  }

  @Override
  public final int getTabOrder() {
    // Always ranks zero in the tab order.
    return 0;
  }
}
