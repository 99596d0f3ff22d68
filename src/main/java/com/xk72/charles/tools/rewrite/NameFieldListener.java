/*
 * Copies the name text field of a rewrite set panel into its rewrite set on every document change,
 * so the set's name follows each edit.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class NameFieldListener implements DocumentListener {
  private RewriteSet rewriteSet;
  private RewriteSetPanel setPanel;

  NameFieldListener(RewriteSetPanel panel, RewriteSet set) {
    this.setPanel = panel;
    this.rewriteSet = set;
  }

  @Override
  final public void changedUpdate(DocumentEvent event) {
    // All three callbacks re-read the whole field text instead of applying the event's change.
    rewriteSet.setName(setPanel.nameField.getText());
  }

  @Override
  final public void insertUpdate(DocumentEvent event) {
    rewriteSet.setName(setPanel.nameField.getText());
  }

  @Override
  final public void removeUpdate(DocumentEvent event) {
    rewriteSet.setName(setPanel.nameField.getText());
  }
}
