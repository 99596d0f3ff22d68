package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Insert and remove trigger access$100; attribute changes in changedUpdate are ignored.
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
    RewriteRulePanel.access$100(panel);
  }

  public final void removeUpdate(DocumentEvent e) {
    RewriteRulePanel.access$100(panel);
  }

  private RewriteRulePanel panel;
}
