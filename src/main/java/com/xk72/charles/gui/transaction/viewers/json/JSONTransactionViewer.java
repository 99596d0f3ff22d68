/*
 * Tree viewer for a message body. It decodes the body using the message's headers and hands the
 * text to buildViewer.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

public class JSONTransactionViewer extends AbstractJSONTreeViewer
{
  @Override
  public final String getTitle()
  {
    return "JSON";
  }

  @Override
  public ViewResult buildView(Transaction transaction, int messageType)
  {
    Fields headers = FieldsProvider.getHeaders(transaction, messageType);
    byte[] body = getBody(transaction, messageType);
    // When headers or body are missing, the tree is built from an empty string instead of
    // returning no view.
    if (headers != null && body != null)
    {
      return buildViewer(transaction, messageType, BodyDecoder.decodeText(headers, body));
    } else
    {
      return buildViewer(transaction, messageType, "");
    }
  }
}
