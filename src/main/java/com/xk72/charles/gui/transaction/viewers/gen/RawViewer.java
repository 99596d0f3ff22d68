/*
 * Raw tab that shows a part's headers followed by its body in one read-only text area. The
 * headers' string form comes first. The body is decoded with BodyDecoder when headers exist, and
 * otherwise converted with the platform default charset. Line wrapping is read from the user
 * interface configuration on each build.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.event.MouseListener;

public final class RawViewer extends AbstractScrollPaneTransactionViewer {
  private final BetterTextArea textArea;

  public RawViewer() {
    (this.textArea = new BetterTextArea()).setEditable(false);
    UIUtils.styleTextComponent(this.textArea);
  }

  @Override
  public final String getTitle() {
    return "Raw";
  }

  @Override
  public final ViewResult buildView(Transaction transaction, int part) {
    StringBuffer stringBuffer = new StringBuffer();
    Fields fields;
    if ((fields = FieldsProvider.getHeaders(transaction, part)) != null)
      stringBuffer.append(fields.toString());
    byte[] body;
    if ((body = getBody(transaction, part)) != null)
      if (fields != null) {
        stringBuffer.append(BodyDecoder.decodeText(fields, body));
      } else {
        // new String(byte[]) uses the platform default charset, so body text shown without headers
        // can differ between platforms.
        stringBuffer.append(new String(body));
      }  
    // An empty buffer also yields null, for example when the headers' string form is empty and
    // there is no body.
    if (stringBuffer.length() > 0) {
      UserInterfaceConfiguration userInterfaceConfiguration;
      boolean lineWrap = (userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration()).isLineWrap();
      this.textArea.setLineWrap(lineWrap);
      this.textArea.setText(stringBuffer.toString());
      return new ViewResult(this.textArea);
    } 
    return null;
  }

  @Override
  public final boolean acceptsTransaction(Transaction transaction, int part) {
    return (FieldsProvider.getHeaders(transaction, part) != null || getBody(transaction, part) != null);
  }

  @Override
  public final void addMouseListener(MouseListener listener) {
    super.addMouseListener(listener);
    // The listener is given to the superclass and also attached directly to the text area.
    this.textArea.addMouseListener(listener);
  }

  @Override
  public final int getTabOrder() {
    // Tab order 0 is the lowest value among these viewers.
    return 0;
  }
}
