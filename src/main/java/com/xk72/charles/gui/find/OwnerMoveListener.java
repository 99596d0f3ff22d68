package com.xk72.charles.gui.find;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

// Hides the dialog when the watched component is hidden.
final class OwnerMoveListener extends ComponentAdapter {
    private AdvancedFindDialog dialog;
    
    /**
     * Creates the listener.
     * 
     * @param dialog the driving dialog
     */
    OwnerMoveListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Hides the dialog when the component is hidden.
     * 
     * @param ev the component event
     */
    @Override
    public final void componentHidden(ComponentEvent ev) {
        // Only hiding is handled; moving or resizing the watched component leaves the dialog open.
        this.dialog.setVisible(false);
    }
}
