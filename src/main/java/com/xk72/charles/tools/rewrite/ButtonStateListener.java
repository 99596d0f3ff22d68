/*
 * Keeps the Import and Export buttons in step with the rewrite-sets table's enabled state, which
 * the table reports as a property change.
 */
package com.xk72.charles.tools.rewrite;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

final class ButtonStateListener implements PropertyChangeListener {
  private JButton importButton;
  private JButton exportButton;
  private RewriteSetsTable tablePanel;

  ButtonStateListener(RewriteSetsTable table, JButton importBtn, JButton exportBtn) {
    this.tablePanel = table;
    this.importButton = importBtn;
    this.exportButton = exportBtn;
  }

  @Override
  final public void propertyChange(PropertyChangeEvent event) {
    // The new value is unboxed directly, so it must be a non-null Boolean; Export also needs a
    // selected row, and -1 means none.
    if ((Boolean) event.getNewValue()) {
      importButton.setEnabled(true);
      exportButton.setEnabled(tablePanel.getTable().getSelectedRow() != -1);
    }
    else {
      importButton.setEnabled(false);
      exportButton.setEnabled(false);
    }
  }
}
