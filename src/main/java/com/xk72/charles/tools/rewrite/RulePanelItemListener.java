package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Any item change in the rule editor triggers access$100.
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
    RewriteRulePanel.access$100(panel);
  }

  private RewriteRulePanel panel;
}
