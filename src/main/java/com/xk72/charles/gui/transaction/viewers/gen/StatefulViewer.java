/*
 * Shows text/css bodies pretty-printed in a CSS syntax-highlighting editor. The static block
 * registers the CSS syntax kit for "text/css" when the class loads, before the constructor creates
 * the CssSourceViewer that uses that content type. buildView formats the body text with
 * SimpleFormatter and passes the result to the wrapped CssSourceViewer through createView.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;
import com.xk72.util.css.SimpleFormatter;
import com.xk72.util.lexar.CssSyntaxKit;

import de.sciss.syntaxpane.DefaultSyntaxKit;

public class StatefulViewer
  extends PaneViewerBase
{
  static {
    DefaultSyntaxKit.registerContentType("text/css", CssSyntaxKit.class.getName());
  }
  public StatefulViewer() { this(false); }

  protected StatefulViewer(boolean forNotes) {
    super(new CssSourceViewer(forNotes));
  }

  @Override
  public final TransactionViewer.ViewerContentType getContentType()
  {
    return TransactionViewer.ViewerContentType.CSS;
  }

  @Override
  public final String getTitle() {
    return "CSS";
  }

  @Override
  public boolean acceptsTransaction(Transaction txn, int viewerId) {
    String inHeaderMimeType = FieldsProvider.getHeaderText(txn, viewerId);
    // Only an exact, case-sensitive "text/css" matches, so "TEXT/CSS" is rejected.
    if ((inHeaderMimeType != null) && (inHeaderMimeType.equals("text/css")) && (hasBody(txn, viewerId))) return true;
    return false;
  }

  @Override
  protected ViewResult buildView(Transaction txn, int viewerId) {
    String inText;
    if ((inText = getBodyText(txn, viewerId)) != null) {
      return super.createView(SimpleFormatter.format(inText));
    }
    return null;
  }
}
