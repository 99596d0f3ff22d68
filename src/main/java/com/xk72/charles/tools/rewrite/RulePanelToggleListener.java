package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Any item change in the rule editor triggers access$000.
 */
final class RulePanelToggleListener implements ItemListener {
  /**
   * Creates new RulePanelToggleListener
   */
  RulePanelToggleListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  public final void itemStateChanged(ItemEvent e) {
    RewriteRulePanel.access$000(panel);
  }

  private RewriteRulePanel panel;
}
