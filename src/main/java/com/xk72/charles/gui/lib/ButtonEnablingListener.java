package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;

final class ButtonEnablingListener implements PropertyChangeListener
{
    private JButton button;
    private JButton secondButton;
    private JTable table;

    ButtonEnablingListener(final JButton button,
        final JButton secondButton,
        final JTable table)
    {
        this.button = button;
        this.secondButton = secondButton;
        this.table = table;
    }

    /**
     * Invoked when a bound property is changed.
     *
     * @param evt A PropertyChangeEvent object describing the event source and the property that has changed.
     */
    @Override
    public final void propertyChange(final PropertyChangeEvent evt)
    {
        // The new value must be a Boolean, since null throws when unboxed. When true, the first
        // button is enabled, and the second only if the table has a selection. When false, both
        // are disabled.
        if ((Boolean)evt.getNewValue())
        {
            this.button.setEnabled(true);

            this.secondButton.setEnabled(DialogPlacement.hasSelection(this.table));
        }
        else
        {
            this.button.setEnabled(false);

            this.secondButton.setEnabled(false);
        }
    }
}
