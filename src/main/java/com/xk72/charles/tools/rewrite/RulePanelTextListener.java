package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Insert and remove trigger checkHeaderRegex; attribute changes in changedUpdate are ignored.
 */
final class RulePanelTextListener implements DocumentListener {
  /**
   * Creates new RulePanelTextListener
   */
  RulePanelTextListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  public final void changedUpdate(DocumentEvent e) {
  }

  public final void insertUpdate(DocumentEvent e) {
    RewriteRulePanel.checkHeaderRegex(panel);
  }

  public final void removeUpdate(DocumentEvent e) {
    RewriteRulePanel.checkHeaderRegex(panel);
  }

  private RewriteRulePanel panel;
}
