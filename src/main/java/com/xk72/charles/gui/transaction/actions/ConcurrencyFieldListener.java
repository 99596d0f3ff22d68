/*
 * Keeps the high-concurrency warning in the Advanced Repeat panel in step with the concurrency
 * field. Each debounced text value is parsed, the warning is shown from 10 upward, and the
 * enclosing dialog is repacked to fit.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ActionTarget;

import java.awt.Dialog;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class ConcurrencyFieldListener extends ActionTarget
{
    private AdvancedRepeatAction action;
    private JTextArea area;
    private AdvancedRepeatAction.MySettingsPanel panel;

    ConcurrencyFieldListener(AdvancedRepeatAction.MySettingsPanel panel, AdvancedRepeatAction action, JTextArea area)
    {
        super();
        ConcurrencyFieldListener.this.panel = panel;
        ConcurrencyFieldListener.this.area = area;
    }

    @Override
    public final void onDebouncedText(String text)
    {
        // Text that is empty or not a number stays 0, which hides the warning.
        int i = 0;
        try
        {
            i = Integer.parseInt(text);
        }
        catch (NumberFormatException ignore)
        {
        }

        area.setVisible(i >= 10);

        // Repacking resizes the dialog for the area just shown or hidden. While the panel has no
        // Dialog ancestor, nothing is packed.
        final Dialog dialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, panel);
        if (dialog != null)
            dialog.pack();
    }

}
