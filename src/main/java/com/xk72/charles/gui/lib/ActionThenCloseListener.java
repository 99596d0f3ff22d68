/*
 * Lets a dialog button run its own handler to completion before the dialog is disposed. If the
 * wrapped listener throws, the dispose call is never reached and the dialog stays open.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Runs the wrapped listener, then disposes the dialog.
 */
final class ActionThenCloseListener implements ActionListener
{
    /**
     * Neither field is null-checked, so a null listener or dialog fails only when an action fires.
     */
    private ActionListener listener;
    private JDialog dialog;

    ActionThenCloseListener(final ActionListener listener,
        final JDialog dialog)
    {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent e)
    {
        this.listener.actionPerformed(e);
        this.dialog.dispose();
    }
}
