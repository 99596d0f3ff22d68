/*
 * Turns a JavaScript body viewer into an editor of a transaction's body text. buildView records
 * which transaction and index are shown, attaches a document listener built around this editor,
 * and clears the changed flag. The static markChanged sets that flag. setActive writes the pane's
 * text back as the body only when the flag is set, and then detaches the listener, so each
 * buildView is expected to be followed by a setActive.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptBodyViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

public final class FormEditor extends JavaScriptBodyViewer {
  private final DocumentListener documentListener;
  private Transaction transaction;
  private int index;
  /**
   * Declared volatile so that a flag set on one thread is seen when setActive reads it.
   */
  volatile boolean changed = false;

  public FormEditor() {
    super(true);
    this.documentListener = new DocumentChangeTracker(this);
  }

  private void markChanged() {
    changed = true;
  }

  @Override
  public boolean acceptsTransaction(Transaction transaction, int index) {
    return true;
  }

  @Override
  protected String getBodyText(Transaction transaction, int index) {
    String s = super.getBodyText(transaction, index);
    // Null body text becomes empty, so the pane always receives a string.
    return (s == null) ? "" : s;
  }

  @Override
  protected ViewResult buildView(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;

    ViewResult view = super.buildView(transaction, index);

    // The listener is added only after super.buildView has filled the pane, so loading the text is
    // not seen as an edit.
    viewer.getEditorPane().getDocument().addDocumentListener(documentListener);

    // Cleared last so that nothing raised while building the view counts as a user change.
    changed = false;

    return view;
  }

  @Override
  public boolean setActive(boolean silent) {
    if (!super.setActive(silent)) {
      // When the parent refuses, nothing is written and the listener stays attached.
      return false;
    }

    if (transaction != null && changed) {
      String text = viewer.getEditorPane().getText();
      setBodyText(transaction, index, text);
    }

    // This removal pairs with the add in buildView; without it, the next buildView would register
    // the listener a second time.
    viewer.getEditorPane().getDocument().removeDocumentListener(documentListener);

    return true;
  }

  static void markChanged(FormEditor editor) {
    editor.changed = true;
  }
}
