/*
 * Reads rewrite sets from an XML file picked in an open dialog and appends each one as a new row
 * of the sets table.
 */
package com.xk72.charles.tools.rewrite;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class ImportRewriteSetsAction extends AbstractAction {
  ImportRewriteSetsAction(RewriteSetsTable table) {
    this.table = table;
  }
  final RewriteSetsTable table;
  @Override
  public void actionPerformed(ActionEvent e) {
    final JFileChooser chooser = RewriteTool.newXmlFileChooser(this.table.settingsPanel.tool);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    final int result = chooser.showOpenDialog(this.table.settingsPanel);
    if (result == JFileChooser.APPROVE_OPTION) {
      final RewriteSet[] sets = RewriteTool.readSets(this.table.settingsPanel.tool, chooser.getSelectedFile());
      // loading failures are logged and yield null
      if (sets != null) {
        for (RewriteSet set : sets) {
          // Rows are added to the table model only; they reach the configuration when the settings
          // panel saves.
          this.table.getModel().addRow(set);
        }
      }
    }
  }
}
