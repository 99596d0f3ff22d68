/*
 * HTML tab that decodes the part's body text and shows it through an HtmlPaneViewer by way of
 * createView. A part is accepted only when the header text from FieldsProvider is exactly
 * text/html and the part has a body.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

public class HtmlViewer extends PaneViewerBase {
  public HtmlViewer() { this(false);
  }
  
  protected HtmlViewer(boolean flag) {
    super(new HtmlPaneViewer(flag));
  }
  
  @Override
  public final String getTitle() {
    return "HTML";
  }
  
  @Override
  public final ViewerContentType getContentType() {
    return ViewerContentType.HTML;
  }
  
  @Override
  protected ViewResult buildView(Transaction transaction, int part) {
    return createView(getBodyText(transaction, part));
  }
  
  @Override
  public boolean acceptsTransaction(Transaction transaction, int part) {
    String str;
    // The comparison is exact and case-sensitive, so a value that carries anything after text/html
    // does not match.
    if ((str = FieldsProvider.getHeaderText(transaction, part)) != null)
      if (str.equals("text/html"))
        if (hasBody(transaction, part))
          return true;  
    return false;
  }
}
