/*
 * Text-editor viewer for protobuf bodies whose only setup is the protobuf content type for syntax
 * handling.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneViewer;

import javax.swing.JEditorPane;

final class ProtobufEditorPaneViewer extends EditorPaneViewer {
  public ProtobufEditorPaneViewer(boolean direction) {
    super(direction, false);
  }

  /**
   * The body is empty and the method final, so no editor configuration happens here.
   */
  @Override
  protected final void configureEditor(JEditorPane editor) {
  }

  @Override
  protected final void configureSyntax(JEditorPane editor) {
    UIUtils.setEditorContentType(editor, "application/x-protobuf");
  }
}
