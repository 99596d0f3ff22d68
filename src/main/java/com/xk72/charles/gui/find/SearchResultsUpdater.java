/*
 * Applies a finished search's outcome to the dialog when run. The options and count are added to
 * history, and the status label reports no results, a capped count or the count. Next and previous
 * are enabled only when something was found. The find button is re-enabled and the cursor cleared
 * in every case; with null, a Swing component shows its parent's cursor.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.NumberFormatter;

final class SearchResultsUpdater implements Runnable {
   private FindOptions options;
   private int resultCount;
   private SearchResultListener dialogHolder;

   SearchResultsUpdater(SearchResultListener dialogHolder, FindOptions options, int resultCount) {
      this.dialogHolder = dialogHolder;
      this.options = options;
      this.resultCount = resultCount;
   }

   @Override
   public final void run() {
      AdvancedFindDialog.addToHistory(this.dialogHolder.dialog, this.options, this.resultCount);
      if (this.resultCount == 0) {
         this.dialogHolder.dialog.statusLabel.setText("No results found.");
      } else {
         if (this.resultCount > 100000) {
            this.dialogHolder.dialog.statusLabel.setText("Too many results, displaying first " + NumberFormatter.getInstance().format(100000L) + ".");
         } else {
            this.dialogHolder.dialog.statusLabel.setText("Displaying " + NumberFormatter.getInstance().format(this.resultCount) + " results");
         }

         this.dialogHolder.dialog.nextButton.setEnabled(true);
         this.dialogHolder.dialog.previousButton.setEnabled(true);
      }

      this.dialogHolder.dialog.findButton.setEnabled(true);
      this.dialogHolder.dialog.setCursor(null);
   }
}
