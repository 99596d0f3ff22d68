/*
 * Deselects the button held by the given PopupMenuItemListener whenever the popup menu is about to
 * hide; the other two popup callbacks do nothing.
 */
package com.xk72.charles.gui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupMenuDeselectListener implements PopupMenuListener {
  private PopupMenuItemListener button;

  PopupMenuDeselectListener(PopupMenuItemListener button) {
    this.button = button;
  }

  public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
  }

  public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    button.button.setSelected(false);
  }

  public final void popupMenuCanceled(PopupMenuEvent e) {
  }
}
