/*
 * Request-side form of the combined headers-and-body view: it gives CombinedViewPanel the title
 * "Request" and both viewer lists, and reports 1 as the header value passed along with each
 * transaction.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public final class CombinedRequestPanel extends CombinedViewPanel {

   public CombinedRequestPanel(List<TransactionViewer> responseViewers, List<TransactionViewer> requestViewers, boolean editable) {
      super("Request", responseViewers, requestViewers, editable);
   }

   public CombinedRequestPanel(List<TransactionViewer> responseViewers, List<TransactionViewer> requestViewers, TransactionViewer activeViewer, boolean editable) {
      super("Request", responseViewers, requestViewers, activeViewer, true);
   }

   @Override
   protected int getHeader() {
      return 1;
   }

}
