package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Any item change in the rule editor triggers checkValueRegex.
 */
final class RulePanelItemListener implements ItemListener {
  /**
   * Creates new RulePanelItemListener
   */
  RulePanelItemListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    RewriteRulePanel.checkValueRegex(panel);
  }

  private RewriteRulePanel panel;
}
