package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

/**
 * Plain-text JSON editor. The body is written back only when the document has been changed since
 * createViewer.
 */
public final class JSONTextBodyEditor extends JSONTextViewer {
  private final DocumentListener documentListener;
  private Transaction transaction;
  private int index;
  /**
   * Set by DocumentChangeListener on every edit, and read in finishEditing.
   */
  volatile boolean dirty = false;

  public JSONTextBodyEditor() {
    super(true);
    documentListener = new DocumentChangeListener(this);
  }

  private void markDirty() {
    dirty = true;
  }

  @Override
  protected final String getText2(Transaction transaction, int index) {
    String text = super.getText2(transaction, index);
    // A null body is shown as empty text so the editor always has a document.
    if (text == null) {
      return "";
    }
    return text;
  }

  @Override
  public MacOSIntegrationRegistry createViewer(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;
    MacOSIntegrationRegistry registry = super.createViewer(transaction, index);
    textView.getTextComponent().getDocument().addDocumentListener(documentListener);
    // Reset after the superclass loads the text, so that loading is not counted as an edit.
    dirty = false;
    return registry;
  }

  @Override
  public boolean finishEditing(boolean force) {
    if (super.finishEditing(force)) {
      if (transaction != null && dirty) {
        String text = textView.getTextComponent().getText();
        setBody(transaction, index, text);
      }
      // The listener is removed whenever editing finishes, and createViewer adds it again for the
      // next view.
      textView.getTextComponent().getDocument().removeDocumentListener(documentListener);
      return true;
    } else {
      return false;
    }
  }
}
