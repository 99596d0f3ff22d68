/*
 * Item listener that makes a selection toggle drive a panel: the panel is enabled on a SELECTED
 * event and disabled on any other state change.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.EnableAwareJPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PanelEnableListener implements ItemListener {
    private EnableAwareJPanel panel;

    private ContentTypeOptions owner;

    PanelEnableListener(final ContentTypeOptions owner, final EnableAwareJPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void itemStateChanged(final ItemEvent e) {
        this.panel.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
    }
}
