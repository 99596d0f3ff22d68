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
   * Hiding resets the flag, so it is false again after a menu item is chosen as well as after a
   * cancel.
   */
  @Override
  public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    owner.popupVisible = false;
  }

  @Override
  public final void popupMenuCanceled(PopupMenuEvent e) {
    owner.popupVisible = false;
  }
}
