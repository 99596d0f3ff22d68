/*
 * Settings editor for one RewriteSet, with a name field, a table of host patterns and a table of
 * the set's rules. A rule is edited in a separate non-modal dialog, and RewriteRuleChangeListener
 * puts the result back into the rules table model as a new or a replaced row. save stops any open
 * host cell edit, then copies the name field and the host rows into the set.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.SettingsDialog.SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Container;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

class RewriteSetPanel extends SettingsPanel {

  private static void showTestPanel() {
    final RewriteSetPanel panel = new RewriteSetPanel(new RewriteSet());
    panel.test();
  }

  final JTextField nameField = new JTextField();

  final RewriteRulesTableModel rulesTableModel;

  private final RewriteSet set;
  private final LocationsTableHelper hostsTable;

  public RewriteSetPanel(RewriteSet set) {
    super("Rewrite Set");
    this.set = set;

    nameField.setText(set.getName());
    nameField.getDocument().addDocumentListener(new NameFieldListener(this, set));

    // The model is built on the list returned by the set's getRules.
    rulesTableModel = new RewriteRulesTableModel(this, set.getRules());
    final DialogPlacement rulesTable = new DialogPlacement<>(rulesTableModel);
    rulesTable.getTable().setShowGrid(false);
    rulesTable.getTable().setRowSelectionAllowed(true);
    // Column 0 holds the active checkbox and column 1 the rule type, so both are kept narrow.
    rulesTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
    rulesTable.getTable().getColumnModel().getColumn(1).setMaxWidth(60);
    rulesTable.setRowHandler(new RulesTableListener(this));

    super.setLayout(LayoutFactory.labelLayout(null));
    add(new JLabel("Name:"), "label");
    add(nameField);

    hostsTable = new LocationsTableHelper(set.getHosts().getLocationPatterns());
    hostsTable.addToWithConstraints(this, "span,grow");

    rulesTable.addToWithConstraints(this, "span,grow");
  }

  /**
   * selectedRow is -1 for a new rule, otherwise the row to overwrite. The dialog is non-modal, so
   * this returns at once and the rule is written back later, when the dialog fires a change.
   */
  void editRule(RewriteRule rule, int selectedRow) {
    final RewriteRulePanel RewriteRulePanel = new RewriteRulePanel();
    RewriteRulePanel.setRule(rule);
    final SubSettingsDialog dialog = new SubSettingsDialog(RewriteSetPanel.this, "Rewrite Rule", RewriteRulePanel);
    dialog.addChangeListener(new RewriteRuleChangeListener(this, selectedRow, rule));
    dialog.setModal(false);
    dialog.setVisible(true);
  }

  @Override
  public boolean save() {
    // Ends any cell edit still open in the hosts table; otherwise the value being typed would not
    // yet be in the model rows read below.
    ContainerUtils.stopAllCellEditing((Container) hostsTable.getTable());

    set.setName(nameField.getText());
    // The hosts configuration is rebuilt from the table rows rather than edited in place.
    set.setHosts(new LocationPatternConfiguration(hostsTable.getModel().getRows()));

    return true;
  }

  static void openRuleEditor(RewriteSetPanel panel, RewriteRule rule, int selectedRow) {
    panel.editRule(rule, selectedRow);
  }

  /**
   * Rows are the set's own rules: active, type and the match and replacement.
   */
  static class RewriteRulesTableModel extends AbstractRowsTableModel<RewriteRule> {
    RewriteRulesTableModel(RewriteSetPanel panel, List<RewriteRule> rules) {
      super(rules);
    }

    final RewriteRule getRuleAt(int row) {
      return getRowAt(row);
    }

    @Override
    public int getColumnCount() {
      return 3;
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "";
        case 1:
          return "Type";
        default:
          return "Action";
      }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Only the active checkbox is editable; the type and action change through the rule dialog
      // opened by editRule.
      return columnIndex == 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      RewriteRule rule = rows.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return Boolean.valueOf(rule.isActive());
        case 1:
          return rule.getRuleTypeDescription();
        default:
          return rule.getMatchAndNewDescription();
      }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      if (columnIndex == 0) {
        // Toggling changes the rule object itself, marks the model dirty and repaints just that
        // cell.
        rows.get(rowIndex).setActive(((Boolean) value).booleanValue());
        setDirty();
        fireTableCellUpdated(rowIndex, columnIndex);
      }
    }

    @Override
    public RewriteRule newRow() {
      // New rules start active.
      return new RewriteRule().active(true);
    }
  }

}
