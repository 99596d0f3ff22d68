/*
 * Disposes the held dialog on every action event, whatever its source or command, so one instance
 * can serve several buttons of the same dialog.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class DialogDisposeListener implements ActionListener
{
    private JDialog dialog;

    DialogDisposeListener(final JDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        this.dialog.dispose();
    }
}
