package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import javax.swing.JCheckBox;

/**
 * Shared checkboxes for one OS or browser proxy integration. The name is used in the checkbox
 * labels.
 */
abstract class ProxySettingsPanel$AbstractIntegrationPanel extends SettingsPanel {
    protected JCheckBox proxyEnabled;
    protected JCheckBox useHTTPProxy;
    protected JCheckBox useSOCKSProxy;
    protected JCheckBox enableProxyAtStartup;
    final ProxySettingsPanel proxySettingsPanel;

    public ProxySettingsPanel$AbstractIntegrationPanel(ProxySettingsPanel panel, String name) {
        super(name);
        proxySettingsPanel = panel;
        proxyEnabled = new JCheckBox("Enable " + name + " proxy");
        useHTTPProxy = new JCheckBox("Use HTTP proxy");
        useSOCKSProxy = new JCheckBox("Use SOCKS proxy");
        enableProxyAtStartup = new JCheckBox("Enable " + name + " proxy on launch");
    }

    /**
     * Initial state is set before the listener is attached, so loading the configuration does not
     * trigger a refresh through the parent panel.
     */
    protected void init(final ProxyConfiguration.IntegrationConfiguration integrationConfiguration, final boolean enabled) {
        configure(integrationConfiguration, enabled);

        proxyEnabled.addItemListener(proxySettingsPanel);
        add(proxyEnabled);
        add(useHTTPProxy, "gap i");
        add(useSOCKSProxy, "gap i");
        add(enableProxyAtStartup);
    }

    protected void configure(final ProxyConfiguration.IntegrationConfiguration integrationConfiguration, final boolean enabled) {
        proxyEnabled.setSelected(enabled);
        useHTTPProxy.setSelected(integrationConfiguration.isUseHTTP());
        useSOCKSProxy.setSelected(integrationConfiguration.isUseSOCKS());
        enableProxyAtStartup.setSelected(integrationConfiguration.isEnableAtStartup());
    }

    protected boolean save(final ProxyConfiguration.IntegrationConfiguration integrationConfiguration) {
        integrationConfiguration.setUseHTTP(useHTTPProxy.isSelected());
        integrationConfiguration.setUseSOCKS(useSOCKSProxy.isSelected());
        // When SOCKS is off in the proxies panel, a stored SOCKS choice is replaced by HTTP. For
        // example, HTTP off with SOCKS on becomes HTTP on with SOCKS off, so the integration never
        // points at a SOCKS listener that is not running.
        final boolean useSOCKS = proxySettingsPanel.proxiesPanel.enableSOCKSProxy.isSelected();
        if (!useSOCKS && integrationConfiguration.isUseSOCKS()) {
            integrationConfiguration.setUseSOCKS(false);
            integrationConfiguration.setUseHTTP(true);
        }
        integrationConfiguration.setEnableAtStartup(enableProxyAtStartup.isSelected());

        // Returns the state of the "Enable" box, not a success flag. Subclasses use it to choose
        // between turning the integration on or off.
        return proxyEnabled.isSelected();
    }

    public void updateForm() {
        useHTTPProxy.setEnabled(proxyEnabled.isSelected());
        // SOCKS stays greyed out unless both this integration and the SOCKS proxy are enabled.
        useSOCKSProxy.setEnabled(proxyEnabled.isSelected() && proxySettingsPanel.proxiesPanel.enableSOCKSProxy.isSelected());
    }
}
