/*
 * Extends the editable table of rewrite sets with Import and Export buttons whose enabled state
 * follows the table. Export also needs a selected row, which SelectionButtonToggler tracks; both
 * buttons follow the table's enabled property through ButtonStateListener.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.EditableTableModel;

import javax.swing.JButton;
import javax.swing.JPanel;

final class RewriteSetsTable extends DialogPlacement<RewriteSet> {
  private RewriteTool tool;
  final RewriteTool.MySettingsPanel settingsPanel;

  RewriteSetsTable(RewriteTool.MySettingsPanel panel, EditableTableModel model, RewriteTool tool) {
    super(model);
    this.settingsPanel = panel;
  }

  @Override
  final public JPanel createButtonPanel() {
    JPanel panel = super.createButtonPanel();
    JButton importButton = new JButton("Import");
    JButton exportButton = new JButton("Export");
    importButton.addActionListener(new ImportRewriteSetsAction(this));
    exportButton.addActionListener(new ExportRewriteSetsAction(this));
    // Import starts disabled only if the table is disabled; Export always starts disabled, because
    // no row is selected yet.
    if (!table.isEnabled()) {
      importButton.setEnabled(false);
    }
    exportButton.setEnabled(false);
    panel.add(importButton, "newline,split 2, wmin button");
    panel.add(exportButton, "wmin button");
    table.getSelectionModel().addListSelectionListener(new SelectionButtonToggler(this, exportButton));
    table.addPropertyChangeListener("enabled", new ButtonStateListener(this, importButton, exportButton));
    return panel;
  }
}
