package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.Comparator;

/**
 * Orders viewers by ascending tab order; both arguments must be TransactionViewer instances or the
 * casts throw ClassCastException.
 */
final class ViewerIndexComparator implements Comparator {

   /**
    * Compares explicitly instead of subtracting, so large or negative values cannot overflow the
    * result.
    */
   private static int compareTabOrders(TransactionViewer viewPane1, TransactionViewer viewPane2) {

      final int i1 = viewPane1.getTabOrder();
      final int i2 = viewPane2.getTabOrder();

      if (i1 < i2) {
         return -1;
      } else if (i1 > i2) {
         return 1;
      } else {
         return 0;
      }

   }

   @Override
   public int compare(Object o1, Object o2) {

      final TransactionViewer viewPane1 = (TransactionViewer)o1;
      final TransactionViewer viewPane2 = (TransactionViewer)o2;

      return ViewerIndexComparator.compareTabOrders(viewPane1, viewPane2);

   }

}
