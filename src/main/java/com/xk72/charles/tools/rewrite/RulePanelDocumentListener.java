package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Insert and remove trigger checkValueRegex; attribute changes in changedUpdate are ignored.
 */
final class RulePanelDocumentListener implements DocumentListener {
  /**
   * Creates new RulePanelDocumentListener
   */
  RulePanelDocumentListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  public final void changedUpdate(DocumentEvent e) {
  }

  public final void insertUpdate(DocumentEvent e) {
    RewriteRulePanel.checkValueRegex(panel);
  }

  public final void removeUpdate(DocumentEvent e) {
    RewriteRulePanel.checkValueRegex(panel);
  }

  private RewriteRulePanel panel;
}
