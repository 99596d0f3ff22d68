/*
 * Vetoes a close when the user cancels or saving fails. When the closed property changes to true,
 * a dirty panel that asks for prompting offers Save, Don't Save and Cancel; Save must succeed and
 * Don't Save proceeds. The panel's close must then return true or the close is vetoed too.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JOptionPane;

final class UnsavedChangesGuard implements VetoableChangeListener {
    final SavableJPanel panel;

    UnsavedChangesGuard(SavableJPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        if (!evt.getPropertyName().equals("closed"))
            return;

        if (evt.getNewValue().equals(true)) {
            if (panel.isDirty()) {
                if (panel.isPromptToSave()) {
                    DontShowAgainOption option;

                    if (panel.showDontShowPrompt()) {
                        option = new DontShowAgainOption(this);
                    } else {
                        option = null;
                    }

                    Object[] options = {"Save", "Don't Save", "Cancel"};
                    int result = ExtendedJOptionPane.showOptionDialogWithCallback(panel, "There are unsaved changed to \""+panel.getName()+"\".\nDo you wish to save changes?", "Unsaved Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0], option);
                    if (result == JOptionPane.YES_OPTION) {
                        if (!panel.save(false))
                            throw new PropertyVetoException("Cancelled", evt);
                    } else if (result != JOptionPane.NO_OPTION) {
                        throw new PropertyVetoException("Cancelled", evt);
                    }
                }
            }
            // Reached also for clean panels or when prompting is off, so close runs on every close
            // not vetoed above.
            if (!panel.close())
                throw new PropertyVetoException("Cancelled", evt);
        }
    }
}
