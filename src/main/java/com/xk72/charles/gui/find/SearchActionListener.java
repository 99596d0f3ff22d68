/*
 * Runs a search from the dialog's input combo. When the editor text differs from the selected item
 * (a FindSummary is compared by its search text), the combo's own action fires first with the
 * editor as source. This commits the typed text before buildOptions reads the dialog.
 */
package com.xk72.charles.gui.find;

import com.renleto.util.ObjectUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SearchActionListener implements ActionListener {
   private AdvancedFindDialog dialog;

   SearchActionListener(AdvancedFindDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void actionPerformed(ActionEvent actionEvent) {
      if (this.isInputChanged()) {
         this.dialog.input.actionPerformed(new ActionEvent(this.dialog.input.getEditor(), 0, ""));
      }

      this.dialog.search(AdvancedFindDialog.buildOptions(this.dialog));
   }

   private boolean isInputChanged() {
      Object o1 = this.dialog.input.getEditor().getItem();
      Object o2 = this.dialog.input.getSelectedItem();
      if (o2 instanceof FindSummary) {
         o2 = ((FindSummary)o2).getSearchText();
      }

      return !ObjectUtils.equalsSafe(o1, o2);
   }
}
