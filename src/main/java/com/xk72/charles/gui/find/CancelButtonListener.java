package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the dialog rather than disposing it, so the same dialog can be shown again later.
 */
final class CancelButtonListener implements ActionListener {
    private AdvancedFindDialog dialog;
    
    /**
     * Creates the listener.
     * 
     * @param dialog the defining dialog.
     */
    CancelButtonListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Hides the responsible dialog.
     * 
     * @param ev the action event.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {
        this.dialog.setVisible(false);
    }
}
