package com.xk72.charles.gui.transaction.viewers.protobuf;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupVisibilityListener implements PopupMenuListener {
  private ProtobufTreeMouseListener owner;

  PopupVisibilityListener(ProtobufTreeMouseListener owner) {
    this.owner = owner;
  }

  @Override
  public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    owner.popupVisible = true;
  }

  /**
   * Hiding does not reset the flag; only a cancel sets it back to false, so it stays true after a
   * menu item is chosen.
   */
  @Override
  public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
  }

  @Override
  public final void popupMenuCanceled(PopupMenuEvent e) {
    owner.popupVisible = false;
  }
}
