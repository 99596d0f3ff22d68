/*
 * Frame for list content: it accepts any List, whatever its elements or size, and answers
 * getPrevious with a new NodeDetailPanel on every call, so no view state is kept between calls.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.gui.transaction.general.NodeDetailPanel;

import java.util.List;

public final class ListTransactionFrame extends AbstractTransactionFrame {

  public ListTransactionFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);
  }

  @Override
  public final boolean accepts(Object candidate) {
    if (candidate instanceof List) {
      return true;
    }
    return false;
  }

  private static NodeDetailPanel createContent() {
    return new NodeDetailPanel();
  }

  @Override
  protected final DetailViewModel getPrevious() {
    return createContent();
  }
}
