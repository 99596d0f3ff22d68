/*
 * Enables both buttons whenever the table has a selected row and disables them otherwise.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class TableSelectionButtonListener implements ListSelectionListener
{
    private JTable table;
    private JButton button1, button2;

    TableSelectionButtonListener(JTable table, JButton button1, JButton button2)
    {
        this.table = table;
        this.button1 = button1;
        this.button2 = button2;
    }

    @Override
    public final void valueChanged(ListSelectionEvent e)
    {
        // Intermediate events during a drag are skipped, so the buttons update once per completed
        // selection change.
        if (!e.getValueIsAdjusting())
        {
            int i = table.getSelectedRow();
            button1.setEnabled(i != -1);
            button2.setEnabled(i != -1);
        }
    }
}
