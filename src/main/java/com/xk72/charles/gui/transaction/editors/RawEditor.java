/*
 * Shows a transaction's headers and body as one editable plain-text area and writes edits back.
 * buildView records the transaction and index, then fills the area with the header text followed
 * directly by the decoded body. setActive reverses this. It splits the text at the first blank
 * line, reparses the header part into the transaction's existing Fields object, and stores the
 * rest as body text. When header parsing fails it returns false, so the edit is not applied. When
 * it is not silent, it also reports the error.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.renleto.util.Strings;

import java.awt.event.MouseListener;

public final class RawEditor extends AbstractScrollPaneTransactionViewer {
  private final BetterTextArea textArea = new BetterTextArea();
  private Transaction transaction;
  private int index;

  public RawEditor() {
    textArea.setEditable(true);
    UIUtils.styleTextComponent(textArea);
  }

  @Override
  public String getTitle() {
    return "Raw";
  }

  @Override
  public boolean acceptsTransaction(Transaction transaction, int index) {
    return true;
  }

  @Override
  public ViewResult buildView(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;

    String headers, bodyText;
    Fields fields = getHeaders(transaction, index);
    if (fields != null) {
      // setActive finds the end of the headers by searching for "\n\n", so the header text shown
      // here needs line endings that this search can match.
      headers = Strings.normalizeLineEndings(fields.toString());
    } else {
      headers = ""; /* $NON-NLS-1$ */
    }

    byte[] body = getBody(transaction, index);
    if (body != null) {
      // The headers, which may be null here, are passed so that the decoder can choose how to turn
      // the body bytes into text.
      bodyText = BodyDecoder.decodeText(fields, body);
    } else {
      bodyText = ""; /* $NON-NLS-1$ */
    }

    UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration()
      .getUserInterfaceConfiguration();
    textArea.setLineWrap(uiConfig.isLineWrap());
    // Headers and body are joined as they are, with no separator added here.
    textArea.setText(headers + bodyText);

    return new ViewResult(textArea);
  }

  @Override
  public void addMouseListener(MouseListener e) {
    textArea.addMouseListener(e);
  }

  @Override
  public int getTabOrder() {
    return 0;
  }

  @Override
  public boolean setActive(boolean silent) {
    if (!super.setActive(silent)) {
      return false;
    }

    if (transaction != null) {
      StringBuffer headers;
      StringBuffer body;

      String text = textArea.getText();
      // Only the first blank line counts, and later ones stay in the body: for "A: 1\n\nx\n\ny"
      // the match is at 4, so the headers are "A: 1" and the body is "x\n\ny".
      int nnIndex = text.indexOf("\n\n"); /* $NON-NLS-1$ */

      if (nnIndex != -1) {
        headers = new StringBuffer(text.substring(0, nnIndex));
        body = new StringBuffer(text.substring(nnIndex + 2));
      } else {
        // With no blank line, the whole text is body and the headers are empty, which makes the
        // code below reset the fields.
        headers = new StringBuffer(""); /* $NON-NLS-1$ */
        body = new StringBuffer(text);
      }


      Fields fields = getHeaders(transaction, index);
      if (fields != null) {
        // Only HttpFields can be reparsed here; any other Fields type ends the call with an
        // exception instead of returning false.
        if (!(fields instanceof HttpFields)) {
          throw new IllegalStateException("HeadersEditor only supports HttpFields");
        }

        try {
          // Header text made only of whitespace counts as empty and resets the fields.
          if (headers.toString().trim().length() > 0) {
            fields.parse(headers.toString());

            if (((HttpFields) fields).getFirstLine() == null) {
              /* No first line was parsed, so the whole text is treated as the body */
              body = new StringBuffer(text);
            }
          } else {
            fields.reset();
          }

          // FLAG_REQUEST is a bit of index; when it is set, the transaction also refreshes its
          // parsed request fields after the header change.
          if ((index & FLAG_REQUEST) != 0) {
            transaction.updateParsedRequestFields();
          }

        } catch (Exception e) {
          if (!silent) {
            CharlesContext.getInstance().error("Failed to parser headers: " + e.getMessage());
          }
          // Returning here skips setBodyText, so a header error also leaves the body unchanged.
          return false;
        }
      }

      // When the transaction has no headers at this index, the text before the first blank line is
      // dropped and only the text after it is stored.
      setBodyText(transaction, index, body.toString());
    }

    return true;
  }
}
