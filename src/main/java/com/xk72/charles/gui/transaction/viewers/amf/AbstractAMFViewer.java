/*
 * Base class for the AMF viewers. It reports the AMF content type and accepts a slice only when
 * the header text read by FieldsProvider is exactly one of two AMF MIME types.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.model.Transaction;

public abstract class AbstractAMFViewer
    extends AbstractScrollPaneTransactionViewer
{

  public final ViewerContentType getContentType() {
      return ViewerContentType.AMF;
  }

  public boolean acceptsTransaction(Transaction tx, int txSliceIndex) {
    final String type;
    // The comparison is exact and case-sensitive, so a value with parameters after the type does
    // not match.
    if ((type = FieldsProvider.getHeaderText(tx, txSliceIndex)) != null
        && (type.equals("application/x-amf")
            || type.equals("application/x-amf3-object"))) {
      return true;
    } else {
      return false;
    }
  }

}
