/*
 * Sets up an editor-pane viewer for CSS by giving the editor the "text/css" content type and
 * leaving the rest of the editor setup at its defaults. forNotes is passed through along with a
 * fixed false.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneViewer;

import javax.swing.JEditorPane;

public final class CssSourceViewer
  extends EditorPaneViewer
{
  public CssSourceViewer(boolean forNotes)
  {
    super(forNotes, false);
  }

  @Override
  protected final void configureEditor(JEditorPane editorPane) {
  }

  @Override
  protected final void configureSyntax(JEditorPane editor) {
    UIUtils.setEditorContentType(editor, "text/css");
  }
}
