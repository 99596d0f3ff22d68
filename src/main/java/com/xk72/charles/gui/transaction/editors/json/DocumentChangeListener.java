/*
 * Sets the owning JSON text editor's dirty flag on every insert, remove or attribute change of the
 * document it is registered on. The editor reads that flag when deactivated to decide whether the
 * text must be written back to the transaction.
 */
package com.xk72.charles.gui.transaction.editors.json;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Monitors for document changes and marks the document dirty.
 */
final class DocumentChangeListener implements DocumentListener {
  private JSONTextBodyEditor viewer;

  DocumentChangeListener(JSONTextBodyEditor jsonTextBodyEditor) {
    this.viewer = jsonTextBodyEditor;
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    viewer.dirty = true;
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    viewer.dirty = true;
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    viewer.dirty = true;
  }
}
