/*
 * Keeps a button enabled only while the rewrite-sets table has a selected row, re-checking the
 * selection each time a change finishes.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class SelectionButtonToggler implements ListSelectionListener {
    private JButton button;
    private RewriteSetsTable table;

    SelectionButtonToggler(RewriteSetsTable table, JButton button) {
        super();
        this.table = table;
        this.button = button;
    }

    @Override
    public final void valueChanged(ListSelectionEvent event) {
        // Events fired while a selection is still being adjusted, as during a drag, are skipped,
        // so only the final selection sets the button.
        if (!event.getValueIsAdjusting()) {
            button.setEnabled(table.getTable().getSelectedRow() != -1);
        }
    }
}
