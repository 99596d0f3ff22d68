/*
 * Keeps the owner's popupVisible flag in step with its context menu: true just before the menu
 * shows, false when it is hidden or cancelled. ResultsMouseAdapter ignores double clicks while the
 * flag is set.
 */
package com.xk72.charles.gui.find;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupVisibilityListener implements PopupMenuListener {
   private ResultsMouseAdapter owner;

   PopupVisibilityListener(ResultsMouseAdapter owner) {
      this.owner = owner;
   }

   @Override
   public final void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
      ResultsMouseAdapter.setPopupVisible(this.owner, false);
   }

   @Override
   public final void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
      ResultsMouseAdapter.setPopupVisible(this.owner, false);
   }

   @Override
   public final void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
      ResultsMouseAdapter.setPopupVisible(this.owner, true);
   }
}
