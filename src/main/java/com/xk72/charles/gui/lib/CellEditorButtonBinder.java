/*
 * Watches property changes carrying a table cell editor and registers one shared
 * CellEditorListener, built from this binder and so from its button and table, on each new editor.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

final class CellEditorButtonBinder implements PropertyChangeListener {
    final JTable table;
    final JButton button;
    private CellEditorListener editorListener;

    CellEditorButtonBinder(JButton button, JTable table) {
        this.button = button;
        this.table = table;

        editorListener = new EditorChangeListener(this);
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // The same listener instance goes onto every editor; a null new value is skipped.
        TableCellEditor editor = (TableCellEditor)evt.getNewValue();
        if (editor != null)
            editor.addCellEditorListener(editorListener);
    }
}
