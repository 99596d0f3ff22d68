/*
 * Sends the rules table's edit and new-row requests to the rewrite set panel's editor; an index of
 * -1 marks a new rule, not an existing row.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.HelpSource;

final class RulesTableListener implements HelpSource {
  private RewriteSetPanel rulesPanel;

  RulesTableListener(RewriteSetPanel panel) {
    this.rulesPanel = panel;
  }

  @Override
  final public void editRow(int i, EditableTableModel model) {
    rulesPanel.editRule(rulesPanel.rulesTableModel.getRuleAt(i), i);
  }

  private void addRule(RewriteRule rule) {
    rulesPanel.editRule(rule, -1);
  }

  @Override
  final public void newRow(Object obj, EditableTableModel model) {
    // The new row object must be a RewriteRule, or the cast throws.
    RewriteRule rule = (RewriteRule) obj;
    RulesTableListener listener = this;
    listener.addRule(rule);
  }
}
