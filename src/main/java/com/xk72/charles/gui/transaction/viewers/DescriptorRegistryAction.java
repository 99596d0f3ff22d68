/*
 * Opens a modal settings dialog that holds the protobuf descriptor registry panels, using the
 * dialog around the owner's registry button as its parent. A window listener asks the owner to
 * refresh its message types once the dialog closes.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class DescriptorRegistryAction implements ActionListener {
    final ContentTypeOptions owner;

    DescriptorRegistryAction(ContentTypeOptions owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // getAncestorOfClass returns null when the button is not inside a Dialog.
        final Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this.owner.openRegistryButton);
        SettingsDialog settingsDialog = new SettingsDialog(dialog, "Descriptor Registry",
                new ProtobufSettingsPanel().getRegistryPanels());
        settingsDialog.setModal(true);

        // Added before setVisible, because a modal dialog blocks inside setVisible(true) until it
        // closes, so a listener added after that call would miss the close.
        settingsDialog.addWindowListener(new DialogCloseAdapter(this));
        settingsDialog.setVisible(true);
    }
}
