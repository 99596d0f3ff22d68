/*
 * Edits one value of type T by loading it with setValue and then showing this panel inside a
 * SubSettingsDialog. The dialog's change listener carries the edit back. For table rows that
 * listener is a PanelRowSyncListener bound to the row index and the model; editDirect uses a
 * ValueCallback instead.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.settings.SettingsDialog.SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Component;

public abstract class AbstractSettingsFormPanel<T> extends SettingsPanel implements HelpSource<T> {
  private final Component parent;

  public AbstractSettingsFormPanel(String title, Component parent) {
    super(title);
    this.parent = parent;
    setLayout(LayoutFactory.columnLayout(400));
  }

  public abstract T getValue();
  public abstract void setValue(T value);

  @Override
  public void editRow(int row, EditableTableModel<T> tableModel) {
    openSubDialog(tableModel.getRowAt(row), row, tableModel);
  }
  @Override
  public void newRow(T row, EditableTableModel<T> tableModel) {
    // Passes -1 as the row index, because the new row is not in the model yet.
    openSubDialog(row, -1, tableModel);
  }

  private void openSubDialog(T row, int row2, EditableTableModel<T> tableModel) {
    // setValue runs before the dialog is built, so the form already holds the row's data when it
    // opens.
    setValue(row);
    SubSettingsDialog subDialog;
    (subDialog = new SubSettingsDialog(parent, getTitle(), this)).addChangeListener(new PanelRowSyncListener(this, row2, tableModel));
    subDialog.setVisible(true);
  }

  public void editDirect(T row, ValueCallback<T> callback) {
    setValue(row);
    SubSettingsDialog subDialog;
    (subDialog = new SubSettingsDialog(parent, getTitle(), this)).addChangeListener(new SettingsValueChangeListener(this, callback));
    subDialog.setVisible(true);
  }
}
