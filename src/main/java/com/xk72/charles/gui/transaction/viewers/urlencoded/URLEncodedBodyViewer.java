/*
 * Shows a form-encoded request or response body as a two-column parameter table.
 * acceptsTransaction accepts a transaction only when its headers exist, it has a body and the
 * headers mark the content as form-encoded. buildView then parses the body bytes into an
 * EncodedParamSet and wraps it in a table model. The table goes in a MemoryJTable whose column
 * layout is set here.
 */
package com.xk72.charles.gui.transaction.viewers.urlencoded;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.EncodedParamSet;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import javax.swing.JTable;

public final class URLEncodedBodyViewer extends AbstractScrollPaneTransactionViewer {
   private JTable table;

   public URLEncodedBodyViewer() {
   }

   @Override
   public final String getTitle() {
      return "Form";
   }

   /**
    * Evaluation short-circuits: when there are no headers, false is returned before hasBody or the
    * form-encoding check runs.
    */
   @Override
   public final boolean acceptsTransaction(Transaction transaction, int flags) {
      Fields headers;
      return (headers = FieldsProvider.getHeaders(transaction, flags)) != null && this.hasBody(transaction, flags) && EncodedParamSet.isFormEncoded(headers);
   }

   @Override
   public final ViewResult buildView(Transaction transaction, int flags) {
      Fields headers = FieldsProvider.getHeaders(transaction, flags);
      byte[] body;
      if ((body = this.getBody(transaction, flags)) != null) {
         // The bytes become a String with the platform default charset. The charset named in the
         // headers is passed to EncodedParamSet on its own.
         EncodedParamSet params = new EncodedParamSet(new String(body), BodyDecoder.getHeaderCharset(headers));
         // The table field is replaced on every buildView call. The key string is specific to this
         // viewer, so its column state is kept apart from the query viewer's.
         this.table = new MemoryJTable(new URLEncodedParserTableModel(params), "URLEncodedBodyViewer.TABLE_COLUMN_STATES") {
            @Override
            protected void layoutColumns() {
               ContainerUtils.growColumnWidth(this, 0, 5);
               ContainerUtils.fitColumnToRemaining(this, 1);
            }
         };
         this.configureTable(this.table);
         this.table.addMouseListener(new TableClickListener(1, 0));
         // A missing body yields null instead of an empty table.
         return new ViewResult(this.table, null, this.table.getTableHeader());
      } else {
         return null;
      }
   }
}
