package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.SessionNavigator.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.DefaultTreeTableContent;
import com.xk72.charles.gui.transaction.general.TreeTableContent;

import java.util.List;

/**
 * Frame for list selections. It accepts any List and uses a default tree-table overview.
 */
public final class ListTransactionFrame extends AbstractTransactionFrame {

  public ListTransactionFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);
  }

  @Override
  public final boolean accepts(Object candidate) {
    // Any List is accepted, whatever its element type.
    if (candidate instanceof List) {
      return true;
    }
    return false;
  }

  private static DefaultTreeTableContent createContent() {
    return new DefaultTreeTableContent();
  }

  @Override
  protected final TreeTableContent createOverviewContent() {
    return createContent();
  }
}
