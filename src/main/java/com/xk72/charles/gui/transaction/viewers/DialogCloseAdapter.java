/*
 * Window listener that reaches the options panel through the action's owner reference and, once
 * the window is closed, makes that panel reload its message types.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseAdapter extends WindowAdapter {
    private DescriptorRegistryAction action;

    DialogCloseAdapter(DescriptorRegistryAction action) {
        this.action = action;
    }

    @Override
    public final void windowClosed(final WindowEvent e) {
        this.action.owner.refreshMessageTypes();
    }
}
