/*
 * Shows the owner's protobuf message type controls only while the Protocol Buffers entry is
 * selected in its type combo. When it shows or hides them, it repacks the enclosing dialog so the
 * dialog resizes to fit.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.Dialog;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

final class ProtobufToggleListener implements ItemListener {
    private UrlKeyEncoder owner;

    ProtobufToggleListener(UrlKeyEncoder owner) {
        this.owner = owner;
    }

    @Override
    public final void itemStateChanged(final ItemEvent e) {
        // A combo fires DESELECTED for the old item and SELECTED for the new one, so only events
        // about PROTOBUF change visibility, in either direction.
        if ((e.getItem() != null) && e.getItem().equals(TransactionViewer.ViewerContentType.PROTOBUF)) {
            final boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
            // Skips the work when visibility already matches, which avoids a needless repack.
            if (this.owner.messageTypeEditor.isControlsVisible() != enabled) {
                this.owner.messageTypeEditor.setControlsVisible(enabled);

                final Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(
                        Dialog.class, this.owner.typeCombo);
                if (dialog != null) {
                    dialog.pack();
                }
            }
        }
    }
}
