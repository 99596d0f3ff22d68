/*
 * Wraps a combo box as a table cell editor that commits text typed into an editable combo before
 * its value is read. A flag stops the nested stopCellEditing call that this commit can cause
 * through the editor's own action listener.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.renleto.util.ObjectUtils;

import java.awt.event.ActionEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

class ComboBoxCellEditor extends DefaultCellEditor {
    /**
     * True only while super.stopCellEditing runs; reset in the finally block so a thrown exception
     * cannot leave it stuck.
     */
    private boolean isStoppingCellEditing = false;
    final ProtocolBuffersTableCellEditor owner;

    ComboBoxCellEditor(ProtocolBuffersTableCellEditor owner, JComboBox jComboBox) {
        super(jComboBox);
        this.owner = owner;
    }

    @Override
    public boolean stopCellEditing() {
        // A nested call returns true at once, so editing is stopped only once.
        if(!this.isStoppingCellEditing) {
            this.isStoppingCellEditing = true;
            try {
                return super.stopCellEditing();
            } finally {
                this.isStoppingCellEditing = false;
            }
        }
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        // commit text typed into the combo box editor before reading the value
        if (hasPendingChange()) {
            ((JComboBox) getComponent()).actionPerformed(new ActionEvent(((JComboBox) getComponent()).getEditor(), 0, ""));
        }
        return super.getCellEditorValue();
    }

    /**
     * True only for an editable combo whose editor text differs from the selected item.
     */
    private boolean hasPendingChange() {
        final JComboBox editor = (JComboBox) editorComponent;
        if (!editor.isEditable()) {
            return false;
        }
        if (!ObjectUtils.equalsSafe(editor.getEditor().getItem(), editor.getSelectedItem())) {
            return true;
        }
        return false;
    }
}
