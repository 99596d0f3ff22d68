/*
 * Enables a button only while a table has a selection, as reported by
 * DialogPlacement.hasSelection.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class SelectionEnableListener implements ListSelectionListener {
    private JButton button;
    private JTable table;

    SelectionEnableListener(JButton button, JTable table) {		
        this.button = button;
        this.table = table;        
    }
    
    @Override
    public final void valueChanged(ListSelectionEvent e) {
        // Intermediate events while the selection is still adjusting are ignored; the button
        // updates once it settles.
        if (e.getValueIsAdjusting()) return;
        
        button.setEnabled(DialogPlacement.hasSelection(table));
    }            
}
