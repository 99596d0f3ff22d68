/*
 * Copies a settings panel's value into an editable table model on each change event.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PanelRowSyncListener implements ChangeListener {
    private int row;
    private EditableTableModel model;
    private AbstractSettingsFormPanel panel;

    PanelRowSyncListener(AbstractSettingsFormPanel panel, int row, EditableTableModel model) {
        this.panel = panel;
        this.row = row;
        this.model = model;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // Row -1 means the panel edits a new entry, so each change appends a row.
        if (row == -1)
            model.addRow(panel.getValue());
        else
            model.setRowAt(row, panel.getValue());
    }
}
