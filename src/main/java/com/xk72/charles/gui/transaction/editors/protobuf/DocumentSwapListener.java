package com.xk72.charles.gui.transaction.editors.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Moves the DocumentListener from the old document to the new one when the text component's document is replaced.
 */
final class DocumentSwapListener implements PropertyChangeListener {

  private DocumentListener listener;
  private ProtocolBuffersBodyEditor owner;

  DocumentSwapListener(ProtocolBuffersBodyEditor owner, DocumentListener listener) {
    this.listener = listener;
  }

  /**
   * Both old and new values must be non-null Documents. This keeps edits in a replacement document
   * marking the editor dirty.
   */
  public void propertyChange(PropertyChangeEvent event) {
    ((Document) event.getOldValue()).removeDocumentListener(listener);
    ((Document) event.getNewValue()).addDocumentListener(listener);
  }
}
