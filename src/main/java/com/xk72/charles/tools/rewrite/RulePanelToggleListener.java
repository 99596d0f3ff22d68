package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Any item change in the rule editor triggers checkHeaderRegex.
 */
final class RulePanelToggleListener implements ItemListener {
  /**
   * Creates new RulePanelToggleListener
   */
  RulePanelToggleListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  public final void itemStateChanged(ItemEvent e) {
    RewriteRulePanel.checkHeaderRegex(panel);
  }

  private RewriteRulePanel panel;
}
