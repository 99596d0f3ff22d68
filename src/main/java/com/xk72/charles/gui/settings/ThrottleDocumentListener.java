/*
 * Updates the throttle preset selection on the configuration panel after any edit to the watched
 * document. Insertions, removals and attribute changes are all treated the same way.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ThrottleDocumentListener implements DocumentListener {

    private ThrottleSettingsPanel throttlePanel;
    private ThrottleConfigurationPanel chooserFactory;

    ThrottleDocumentListener(ThrottleConfigurationPanel chooserFactory, ThrottleSettingsPanel throttleSettingsPanel) {
        this.chooserFactory = chooserFactory;
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {
        // Attribute changes also trigger the update, so the preset chooser follows the fields
        // after every kind of document event.
        this.chooserFactory.syncPresetSelection();
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        this.chooserFactory.syncPresetSelection();
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        this.chooserFactory.syncPresetSelection();
    }
}
