/*
 * Marks the owning ProtocolBuffersBodyEditor dirty on any insert, removal or attribute change in
 * the watched document, so that its setActive later reparses the text and writes the body back.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DocumentChangeListener implements DocumentListener {
  private ProtocolBuffersBodyEditor owner;

  DocumentChangeListener(ProtocolBuffersBodyEditor owner) {
    this.owner = owner;
  }

  public void insertUpdate(DocumentEvent e) {
    owner.dirty = true;
  }

  public void removeUpdate(DocumentEvent e) {
    owner.dirty = true;
  }

  public void changedUpdate(DocumentEvent e) {
    owner.dirty = true;
  }
}
