/*
 * Enables or disables the external proxy's authentication labels and fields on every state change,
 * to match the requires-authentication check box.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ProxyAuthStateListener implements ChangeListener {

    private ExternalProxySettingsPanel panel;

    ProxyAuthStateListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // The domain label, the domain field and the editor help also need showDomainEditor, so
        // they stay disabled when it is false, even with authentication ticked. The username and
        // password controls follow the check box alone.
        this.panel.lProxyDomain.setEnabled(this.panel.showDomainEditor && this.panel.bRequiresAuthentication.isSelected());
        this.panel.lProxyUsername.setEnabled(this.panel.bRequiresAuthentication.isSelected());
        this.panel.lProxyPassword.setEnabled(this.panel.bRequiresAuthentication.isSelected());
        this.panel.fProxyDomain.setEnabled(this.panel.showDomainEditor && this.panel.bRequiresAuthentication.isSelected());
        this.panel.fProxyUsername.setEnabled(this.panel.bRequiresAuthentication.isSelected());
        this.panel.fProxyPassword.setEnabled(this.panel.bRequiresAuthentication.isSelected());
        this.panel.lProxyEditorHelp.setEnabled(this.panel.showDomainEditor && this.panel.bRequiresAuthentication.isSelected());
    }
}
