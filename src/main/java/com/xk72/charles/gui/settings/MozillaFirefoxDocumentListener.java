/*
 * Calls the Firefox panel's updateForm after every change to the watched text document.
 * Insertions, removals and attribute changes all take the same path, so no kind of document event
 * is missed.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class MozillaFirefoxDocumentListener implements DocumentListener {
    private ProxySettingsPanel proxyPanel;
    private ProxySettingsPanel.MozillaFirefoxPanel mozillaPanel;

    MozillaFirefoxDocumentListener(ProxySettingsPanel.MozillaFirefoxPanel mozillaPanel, ProxySettingsPanel psp) {
        this.mozillaPanel = mozillaPanel;
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {
        // changedUpdate reports attribute changes rather than text edits, and it is still routed
        // to updateForm.
        this.mozillaPanel.updateForm();
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        this.mozillaPanel.updateForm();
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        this.mozillaPanel.updateForm();
    }
}
