/*
 * Bridges a Swing text document to the single DirtyTrackingEditor given at construction. Each of
 * the three DocumentListener callbacks ignores its event and forwards to the static markChanged,
 * so the listener holds no state beyond that editor reference.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Every kind of document change, attribute changes included, marks the editor dirty through
 * DirtyTrackingEditor.markChanged.
 */
final class EditorDocumentListener implements DocumentListener {
  private DirtyTrackingEditor editor;

  EditorDocumentListener(DirtyTrackingEditor editor) {
    this.editor = editor;
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    DirtyTrackingEditor.markChanged(editor);
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    DirtyTrackingEditor.markChanged(editor);
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    DirtyTrackingEditor.markChanged(editor);
  }
}
