/*
 * Writes the set rows selected in the sets table to an XML file chosen in a save dialog.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.settings.SettingsException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class ExportRewriteSetsAction extends AbstractAction {
  ExportRewriteSetsAction(RewriteSetsTable table) {
    this.table = table;
  }
  final RewriteSetsTable table;
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      // Flushes the open set editor into its row first, so edits not yet saved are exported too; a
      // failure here is only logged and the export goes on.
      this.table.settingsPanel.saveRightPanel();
    } catch (SettingsException ex) {
      RewriteTool.logger.log(Level.WARNING, ex.toString(), ex);
    }
    final int[] rows = this.table.getTable().getSelectedRows();
    // With no row selected, no dialog opens.
    if (rows.length > 0) {
      final JFileChooser chooser = RewriteTool.newXmlFileChooser(this.table.settingsPanel.tool);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      final int result = chooser.showSaveDialog(this.table.settingsPanel);
      if (result == JFileChooser.APPROVE_OPTION) {
        final RewriteSet[] sets = new RewriteSet[rows.length];
        for (int i = 0; i < rows.length; i++) {
          sets[i] = this.table.getModel().getRowAt(rows[i]);
        }
        File file = chooser.getSelectedFile();
        // The check is case-sensitive: "rules" becomes "rules.xml", while "rules.XML" becomes
        // "rules.XML.xml".
        if (!file.getName().endsWith(".xml"))
          file = new File(file.getParentFile(), file.getName() + ".xml");
        RewriteTool.writeSets(this.table.settingsPanel.tool, sets, file);
      }
    }
  }
}
