/*
 * Reacts to a boolean property change. Both buttons are enabled only if the property became true
 * and the table has a selected row; a false value disables both.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;

final class SelectionEnabledListener implements PropertyChangeListener
{
    private JTable table;
    private JButton button1, button2;

    SelectionEnabledListener(JTable table, JButton button1, JButton button2)
    {
        this.table = table;
        this.button1 = button1;
        this.button2 = button2;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pce)
    {
        Boolean newValue = (Boolean) pce.getNewValue();
        if (newValue)
        {
            int i = table.getSelectedRow();
            // getSelectedRow returns -1 when no row is selected, so both buttons stay disabled
            // then.
            button1.setEnabled(i != -1);
            button2.setEnabled(i != -1);
        }
        else
        {
            button1.setEnabled(false);
            button2.setEnabled(false);
        }
    }
}
