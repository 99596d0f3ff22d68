package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Connects the Next button to the dialog, which moves the selection to the following hit.
 */
final class NextButtonListener implements ActionListener {
    private AdvancedFindDialog dialog;
    
    /**
     * Creates the listener.
     * 
     * @param dialog the defining dialog.
     */
    NextButtonListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Advances the hit list to the next hit.
     * 
     * @param ev the action event.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {
        this.dialog.advanceToNextHit();
    }
}
