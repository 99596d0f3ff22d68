/*
 * Raw-text JSON editor for a transaction body. Each buildView attaches a change listener to the
 * freshly built document and clears the dirty flag. When the view is deactivated, the edited text
 * is written back only if it changed, and the listener is detached.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

public final class JSONTextBodyEditor extends JSONTextViewer {
  private final DocumentListener documentListener;
  private Transaction transaction;
  private int index;
  /**
   * Set from the document listener and read in setActive, hence volatile.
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
  protected final String getBodyText(Transaction transaction, int index) {
    String text = super.getBodyText(transaction, index);
    // A missing body shows as an empty document rather than failing.
    if (text == null) {
      return "";
    }
    return text;
  }

  @Override
  public ViewResult buildView(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;
    ViewResult registry = super.buildView(transaction, index);
    // The listener is attached after super.buildView has loaded the text, so loading the initial
    // content does not itself count as an edit.
    textViewer.getEditorPane().getDocument().addDocumentListener(documentListener);
    // Resets any flag left over from a previously shown transaction.
    dirty = false;
    return registry;
  }

  @Override
  public boolean setActive(boolean force) {
    if (super.setActive(force)) {
      // An untouched document is not written back, so viewing alone never rewrites the body.
      if (transaction != null && dirty) {
        String text = textViewer.getEditorPane().getText();
        setBodyText(transaction, index, text);
      }
      // Detaching here keeps the listener from being registered twice when buildView runs again on
      // the same document.
      textViewer.getEditorPane().getDocument().removeDocumentListener(documentListener);
      return true;
    } else {
      return false;
    }
  }
}
