/*
 * Shows the query string of a transaction's request path as a two-column parameter table.
 * Everything after the first '?' in getFile() is parsed as an EncodedParamSet, decoded with the
 * charset from the transaction's headers. acceptsTransaction and buildView both test for the '?'.
 * This keeps buildView returning null rather than failing when called for a path that has none.
 */
package com.xk72.charles.gui.transaction.viewers.urlencoded;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.EncodedParamSet;
import com.xk72.charles.model.Transaction;

import javax.swing.JTable;

public final class URLEncodedQueryViewer extends AbstractScrollPaneTransactionViewer {
   private JTable table;

   public URLEncodedQueryViewer() {
   }

   @Override
   public final String getTitle() {
      return "Query String";
   }

   @Override
   public final int getCapabilities() {
      return 4;
   }

   @Override
   public final int getTabOrder() {
      return 70;
   }

   @Override
   public final boolean acceptsTransaction(Transaction transaction, int flags) {
      // '?' starts the query string
      return transaction.getFile() != null && transaction.getFile().indexOf('?') != -1;
   }

   @Override
   public final ViewResult buildView(Transaction transaction, int flags) {
      // The same test as acceptsTransaction is repeated, so a direct call without a '?' returns
      // null.
      if (transaction.getFile() != null && transaction.getFile().indexOf('?') != -1) {
         String file;
         // Only the first '?' splits the path: "/find?q=a&b=2" gives "q=a&b=2". "/find?" gives an
         // empty query, and a later '?' stays part of the query.
         String query = (file = transaction.getFile()).substring(file.indexOf('?') + 1);
         EncodedParamSet params = new EncodedParamSet(query, BodyDecoder.getHeaderCharset(this.getHeaders(transaction, flags)));
         // Column 0 is sized by ContainerUtils and column 1 takes the remaining width. Unlike the
         // body viewer, this layout then also runs the superclass doLayout.
         this.table = new MemoryJTable(new URLEncodedParserTableModel(params), "URLEncodedQueryViewer.TABLE_COLUMN_STATES") {
            @Override
            protected void layoutColumns() {
               ContainerUtils.growColumnWidth(this, 0, 5);
               ContainerUtils.fitColumnToRemaining(this, 1);
               super.doLayout();
            }
         };
         this.configureTable(this.table);
         this.table.addMouseListener(new TableClickListener(1, 0));
         return new ViewResult(this.table, null, this.table.getTableHeader());
      } else {
         return null;
      }
   }
}
