/*
 * Request-side split view: it supplies the title "Request", header value 1, a popup menu bound to
 * the given transaction, and the preference key under which the divider position is remembered.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.Transaction;

import java.util.List;

public final class RequestSplitPanel extends SplitViewPanel {

   /**
    * Read through getDividerKey from the SplitViewPanel constructor, before this class's
    * constructor body runs; because it is a static constant, it is already set at that point.
    */
   private static final String DIVIDER_KEY = "TransactionViewPanel.requestSplitPane.dividerLocation";

   public RequestSplitPanel(List<TransactionViewer> responseViewers, List<TransactionViewer> requestViewers, boolean editable) {
      super("Request", responseViewers, requestViewers, false);
   }

   @Override
   protected TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
      return new TransactionViewerPopupMenu(transaction);
   }

   @Override
   protected int getHeader() {
      return 1;
   }

   @Override
   protected String getDividerKey() {
      return RequestSplitPanel.DIVIDER_KEY;
   }

}
