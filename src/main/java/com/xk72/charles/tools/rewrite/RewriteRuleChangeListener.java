/*
 * Writes an edited rule back into the owning panel's rules table when the rule dialog reports a
 * change.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class RewriteRuleChangeListener implements ChangeListener {
  /**
   * Creates new RewriteRuleChangeListener
   */
  RewriteRuleChangeListener(RewriteSetPanel panel, int selectedRow, RewriteRule rule) {
    this.panel = panel;
    this.rowIndex = selectedRow;
    this.rule = rule;
  }

  public final void stateChanged(ChangeEvent e) {
    // A row index of -1 marks a new rule, which is appended; any other index has that row
    // replaced.
    if (rowIndex == -1) {
      panel.rulesTableModel.addRow(rule);
    } else {
      panel.rulesTableModel.setRowAt(rowIndex, rule);
    }
  }

  private int rowIndex;
  private RewriteRule rule;
  private RewriteSetPanel panel;
}
