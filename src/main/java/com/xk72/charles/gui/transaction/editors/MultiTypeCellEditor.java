/*
 * Table cell editor that picks a delegate for each cell: a combo box of TRUE and FALSE when the
 * value is a Boolean, and a bordered text field otherwise. getTableCellEditorComponent sets the
 * active delegate and remembers the starting value. Stop and cancel act on that delegate and then
 * clear it, and after a stop getCellEditorValue returns what the delegate produced. Listeners are
 * registered on both delegates, so events reach them whichever one is in use.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public final class MultiTypeCellEditor implements TableCellEditor {
    private final DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField());
    private final DefaultCellEditor booleanEditor = new DefaultCellEditor(new JComboBox(new Boolean[]{Boolean.TRUE, Boolean.FALSE}));
    private DefaultCellEditor activeEditor = null;
    private Object value = null;

    public MultiTypeCellEditor() {
        ((JComponent) textEditor.getComponent()).setBorder(new LineBorder(Color.black));
    }

    @Override
    public final boolean isCellEditable(EventObject event) {
        if (event instanceof MouseEvent) {
            // A mouse event starts editing only on a double click or more; keyboard and other
            // events start it at once.
            return ((MouseEvent) event).getClickCount() >= 2;
        }
        return true;
    }

    @Override
    public final boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    @Override
    public final Object getCellEditorValue() {
        // Between edits this returns the value saved at the last stop, or the starting value after
        // a cancel.
        return activeEditor != null ? activeEditor.getCellEditorValue() : value;
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null value is not a Boolean, so it gets the text field.
        if (value instanceof Boolean) {
            activeEditor = booleanEditor;
        } else {
            activeEditor = textEditor;
        }
        this.value = value;
        return activeEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public final boolean stopCellEditing() {
        if (activeEditor != null) {
            boolean isStopped = activeEditor.stopCellEditing();
            // The value is saved and the delegate released only when the delegate accepts the
            // stop; otherwise editing goes on with it.
            if (isStopped) {
                value = activeEditor.getCellEditorValue();
                activeEditor = null;
            }
            return isStopped;
        }
        // With no edit in progress, stopping succeeds at once.
        return true;
    }

    @Override
    public final void cancelCellEditing() {
        if (activeEditor != null) {
            activeEditor.cancelCellEditing();
            activeEditor = null;
        }
    }

    @Override
    public final void addCellEditorListener(CellEditorListener l) {
        textEditor.addCellEditorListener(l);
        booleanEditor.addCellEditorListener(l);
    }

    @Override
    public final void removeCellEditorListener(CellEditorListener l) {
        textEditor.removeCellEditorListener(l);
        booleanEditor.removeCellEditorListener(l);
    }

}
