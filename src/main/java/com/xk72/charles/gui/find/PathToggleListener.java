/*
 * Enables the dialog's path field only when the toggled item becomes selected; state change 1 is
 * ItemEvent.SELECTED.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PathToggleListener implements ItemListener {
   private AdvancedFindDialog dialog;

   PathToggleListener(AdvancedFindDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
      this.dialog.path.setEnabled(e.getStateChange() == 1);
   }
}
