/*
 * On each action, moves the dialog to the previous hit through advanceToPreviousHit.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SearchButtonListener implements ActionListener {
   private AdvancedFindDialog dialog;

   SearchButtonListener(AdvancedFindDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void actionPerformed(ActionEvent actionEvent) {
      this.dialog.advanceToPreviousHit();
   }
}
