/*
 * Selection hook that, while sequence auto-scroll is on, moves the frame's selection to each node
 * offered to it; find hits are ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;

final class AutoScrollSelectionListener implements NodeSelectionListener {

  private AbstractSessionFrame frame;

  AutoScrollSelectionListener(AbstractSessionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final boolean select(ModelNode node) {
    // All three conditions must hold: the nav tabs exist, auto-scroll is enabled, and the node is
    // not an editable transaction. If the active navigator is not actionable, nothing is selected
    // and false is returned.
    if (frame.navTabs != null && (frame.autoScrollSequence && (!(node instanceof EditableTransaction)))) {
      if (frame.activeNavigator().isActionable()) {
        return frame.select(node);
      }
    }
    return false;
  }

  @Override
  public final void select(ModelNodeHit hit) {
    // ignore
  }

}
