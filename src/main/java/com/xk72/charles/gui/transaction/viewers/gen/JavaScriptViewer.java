/*
 * Editor pane setup for JavaScript: it passes false as the second superclass argument, leaves the
 * editor step empty, and sets the pane's content type to text/javascript in the syntax step.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneViewer;

import javax.swing.JEditorPane;

public final class JavaScriptViewer extends EditorPaneViewer {
  public JavaScriptViewer(boolean flag) {
    super(flag, false);
  }
  
  @Override
  protected final void configureEditor(JEditorPane editorPane) {}
  
  @Override
  protected final void configureSyntax(JEditorPane editorPane) {
    UIUtils.setEditorContentType(editorPane, "text/javascript");
  }
}
