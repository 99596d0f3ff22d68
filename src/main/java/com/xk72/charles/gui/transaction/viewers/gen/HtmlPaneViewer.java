/*
 * Editor pane setup for HTML: it passes true as the second superclass argument, sets the pane up
 * through setupXmlEditor, and turns on line wrapping in the syntax step.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneViewer;

import javax.swing.JEditorPane;

public final class HtmlPaneViewer extends EditorPaneViewer {
  public HtmlPaneViewer(boolean flag) {
    super(flag, true);
  }
  
  @Override
  protected final void configureEditor(JEditorPane editorPane) {
    UIUtils.setupXmlEditor(editorPane, true);
  }
  
  @Override
  protected final void configureSyntax(JEditorPane editorPane) {
    UIUtils.setLineWrapping(editorPane, true);
  }
}
