/*
 * Opens an editor for the set selected in the sets table; the previous editor is saved first and
 * then replaced.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.DialogPlacement;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class SetSelectionListener implements ListSelectionListener {
  SetSelectionListener(RewriteTool.MySettingsPanel settingsPanel, RewriteTool tool, DialogPlacement setsTable) {
    this.settingsPanel = settingsPanel;
    this.table = setsTable;
  }

  @Override
  public final void valueChanged(ListSelectionEvent e) {
    // Skips the intermediate events fired while a selection is still being dragged.
    if (!e.getValueIsAdjusting()) {
      final int selectedRow = table.getTable().getSelectedRow();
      // With no row selected, the current editor stays in place.
      if (selectedRow != -1) {
        // The editor works directly on the row object held in the model.
        final RewriteSet set = settingsPanel.setsTableModel.getSetAt(selectedRow);
        RewriteTool.MySettingsPanel.saveAndReplaceRightPanel(settingsPanel, new RewriteSetPanel(set));
      }
    }
  }

  private RewriteTool.MySettingsPanel settingsPanel;
  private DialogPlacement table;
  private RewriteTool tool;
}
