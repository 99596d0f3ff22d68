/*
 * Text tab that decodes a part's body with its headers and shows it in a read-only text area, with
 * an optional line-number margin. It accepts any part that has a body. Line wrapping and line
 * numbers are read from the user interface configuration on every build. Search hits whose
 * getWhere is 2 or 8 are highlighted later on the event dispatch thread through a
 * HighlightRunnable.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public final class TextViewer extends AbstractScrollPaneTransactionViewer {
  final BetterTextArea textArea;
  private final LineNumberMargin lineNumberMargin;
  
  public TextViewer() {
    this.textArea = new BetterTextArea();
    this.textArea.setEditable(false);
    UIUtils.styleTextComponent(this.textArea);
    // The margin is built once around the text area and reused; each build only decides whether to
    // include it.
    this.lineNumberMargin = new LineNumberMargin(this.textArea);
  }
  
  @Override
  public final String getTitle() { return "Text"; }
  
  @Override
  public final boolean acceptsTransaction(Transaction transaction, int part) {
    if (getBody(transaction, part) != null)
      return true; 
    return false;
  }

  
  @Override
  public final ViewResult buildView(Transaction transaction, int part) {
    // Headers may be null here; they are passed to decodeText as they are.
    Fields fields = FieldsProvider.getHeaders(transaction, part);
    byte[] body;
    if ((body = getBody(transaction, part)) != null) {
      String str = BodyDecoder.decodeText(fields, body);
      UserInterfaceConfiguration userInterfaceConfiguration;
      boolean lineWrap = (userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration()).isLineWrap();
      this.textArea.setLineWrap(lineWrap);
      this.textArea.setText(str);
      // When line numbers are off, the second ViewResult argument is null and no margin is
      // supplied.
      return new ViewResult(this.textArea, userInterfaceConfiguration.isShowLineNumbers() ? this.lineNumberMargin : null);
    } 
    return null;
  }

  
  @Override
  public final Integer getHitIndex(ModelNodeHit hit) {
    if (hit.getWhere() == 2 || hit.getWhere() == 8)
      return new Integer(0); 
    return null;
  }
  
  @Override
  public final void onSearchHit(ModelNodeHit hit) {
    SwingUtilities.invokeLater(new HighlightRunnable(this, hit));
  }

  
  @Override
  public final void addMouseListener(MouseListener listener) {
    // Unlike RawViewer, listeners are attached only to the text area.
    this.textArea.addMouseListener(listener);
  }

  
  @Override
  public final int getTabOrder() {
    return 90;
  }

}
