package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.FileNameEncoder;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Settings page for the HTTP and SOCKS listener ports, transparent proxying and the SOCKS
 * transparent HTTP port list; the outer settings panel listens to its checkboxes to refresh the
 * form.
 */
class ProxySettingsPanel$ProxiesPanel extends SettingsPanel {
    private final JCheckBox dynamicHTTPPort           = new JCheckBox("Use a dynamic port");
    private final JCheckBox dynamicSOCKSPort          = new JCheckBox("Use a dynamic port");
    private final JCheckBox socksTransparentHTTPProxying = new JCheckBox("Enable HTTP proxying over SOCKS");
    private final JCheckBox defaultSocksTransparentHTTPProxyPorts = new JCheckBox("Include default HTTP ports (80, 443, 8080, 8443)");
    private final JCheckBox transparentProxy = new JCheckBox("Enable transparent HTTP proxying");
    private final JTextField httpProxyPort = new JTextField(4);
    private final JTextField socksProxyPort = new JTextField(4);
    private final JTextField  socksTransparentHTTPProxyPorts = new JTextField(20);
    final JCheckBox enableSOCKSProxy = new JCheckBox("Enable SOCKS proxy");

    private boolean initedStaticHTTPPort;
    private boolean initedStaticSOCKSPort;

    final ProxySettingsPanel settingsPanel;

    public ProxySettingsPanel$ProxiesPanel(ProxySettingsPanel settingsPanel) {
        super(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.name"));

        this.settingsPanel = settingsPanel;
        setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.help"));

        // Loading runs before the item listeners are attached, so setting the checkboxes from the
        // configuration does not notify the outer panel.
        loadConfiguration(ctx.getConfiguration().getProxyConfiguration());

        enableSOCKSProxy.addItemListener(settingsPanel);
        socksTransparentHTTPProxying.addItemListener(settingsPanel);

        JButton restoreDefaultsButton = new JButton("Restore Defaults");
        JButton proxyHTTPButton = new JButton("HTTP Proxy Mode");
        JButton proxySOCKSButton = new JButton("SOCKS Proxy Mode");

        restoreDefaultsButton.addActionListener(new ProxiesResetAction(this, settingsPanel));
        proxyHTTPButton.addActionListener(new ProxiesClearListener(this, settingsPanel));
        proxySOCKSButton.addActionListener(new SocksProxyModeListener(this, settingsPanel));

        JPanel httpPanel = new JPanel(LayoutFactory.createGroupLayout());
        String title = "HTTP Proxy";
        UIUtils.setGroupBoxTitle(httpPanel, title);
        httpPanel.add(new EnableAwareJLabel("Port:", httpProxyPort), "label, grow 0, split 3");
        httpPanel.add(httpProxyPort);
        httpPanel.add(dynamicHTTPPort, "grow 0");
        httpPanel.add(transparentProxy, "span");

        add(httpPanel);

        JPanel socksPanel = new JPanel(LayoutFactory.createGroupLayout());
        title = "SOCKS Proxy";
        UIUtils.setGroupBoxTitle(socksPanel, title);
        socksPanel.add(enableSOCKSProxy);
        socksPanel.add(new EnableAwareJLabel("Port:", socksProxyPort), "label, grow 0, split 3");
        socksPanel.add(socksProxyPort);
        socksPanel.add(dynamicSOCKSPort, "grow 0");
        socksPanel.add(socksTransparentHTTPProxying);
        socksPanel.add(defaultSocksTransparentHTTPProxyPorts, "gap i");
        socksPanel.add(new EnableAwareJLabel("Ports:", socksTransparentHTTPProxyPorts), "gap i, label, grow 0, split 2");
        socksPanel.add(socksTransparentHTTPProxyPorts);

        add(socksPanel);

        JPanel buttonPanel = new JPanel(new MigLayout("center, ins 0"));
        buttonPanel.add(restoreDefaultsButton, "grow 0, split 3, wmin button");
        buttonPanel.add(proxyHTTPButton, "grow 0, wmin button");
        buttonPanel.add(proxySOCKSButton, "grow 0, wmin button");

        add(buttonPanel);
    }

    private void loadConfiguration(ProxyConfiguration configuration) {
        transparentProxy.setSelected(configuration.isTransparentProxy());
        enableSOCKSProxy.setSelected(configuration.isEnableSOCKSProxy());

        // The flags record whether a port field already shows the static configured port, so
        // updateForm rewrites it only once after dynamic is turned off.
        initedStaticHTTPPort = initPortField(httpProxyPort, configuration.getPort(), ctx.getProxyManager().getHttpPort(), dynamicHTTPPort, configuration.isDynamicHTTPPort());
        initedStaticSOCKSPort = initPortField(socksProxyPort, configuration.getSOCKSPort(), ctx.getProxyManager().getSocksPort(), dynamicSOCKSPort, configuration.isDynamicSOCKSPort());

        socksTransparentHTTPProxying.setSelected(configuration.isEnableSOCKSTransparentHTTPProxying());
        defaultSocksTransparentHTTPProxyPorts.setSelected(configuration.isDefaultSOCKSTransparentHTTPProxyPorts());
        // Ports are shown as one comma-separated string, for example "80, 443"; preSave and save
        // parse the same text back.
        socksTransparentHTTPProxyPorts.setText(FileNameEncoder.joinInts(configuration.getSocksTransparentHTTPProxyPorts(), ", "));
    }

    private static void selectHttpProxyMode(ProxySettingsPanel$AbstractIntegrationPanel panel) {
        panel.useHTTPProxy.setSelected(true);
        panel.useSOCKSProxy.setSelected(false);
    }

    private static void selectSocksProxyMode(ProxySettingsPanel$AbstractIntegrationPanel panel) {
        panel.useHTTPProxy.setSelected(false);
        panel.useSOCKSProxy.setSelected(true);
    }

    /**
     * Dependent controls are enabled only while their parent checkbox is on; the SOCKS transparent
     * port settings need both the SOCKS proxy and transparent proxying selected.
     */
    public void updateForm() {
        httpProxyPort.setEnabled(!dynamicHTTPPort.isSelected());
        dynamicSOCKSPort.setEnabled(enableSOCKSProxy.isSelected());
        socksProxyPort.setEnabled(enableSOCKSProxy.isSelected() && !dynamicSOCKSPort.isSelected());
        socksTransparentHTTPProxying.setEnabled(enableSOCKSProxy.isSelected());
        defaultSocksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() && socksTransparentHTTPProxying.isSelected());
        socksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() && socksTransparentHTTPProxying.isSelected());

        ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
        // The field keeps the user's typed static port after the first restore because the
        // returned flag stays true until dynamic is selected again.
        initedStaticHTTPPort = updatePortField(httpProxyPort, configuration.getPort(), ctx.getProxyManager().getHttpPort(), dynamicHTTPPort, initedStaticHTTPPort);
        initedStaticSOCKSPort = updatePortField(socksProxyPort, configuration.getSOCKSPort(), ctx.getProxyManager().getSocksPort(), dynamicSOCKSPort, initedStaticSOCKSPort);
    }

    // Returns whether the field now shows the configured static port.
    private boolean initPortField(JTextField portField, int staticPort, int currentPort, JCheckBox dynamicBox, boolean dynamic) {
        // Each call also attaches the outer panel as an action listener, so calling this more than
        // once per box would add duplicate listeners.
        dynamicBox.setSelected(dynamic);
        dynamicBox.addActionListener(settingsPanel);

        if (dynamic) {
            // A current port of -1 leaves the field text untouched.
            if (currentPort != -1) {
                portField.setText(""+currentPort);
            }
        } else {
            portField.setText(""+staticPort);
            return true;
        }

        return false;
    }

    // Shows the running port for a dynamic port, otherwise puts the static port back once.
    private static boolean updatePortField(JTextField portField, int staticPort, int currentPort, JCheckBox dynamicBox, boolean initedStatic) {
        // Selecting dynamic returns false, so switching back to static later restores the
        // configured static port once.
        if (dynamicBox.isSelected()) { // is dynamic
            if (currentPort != -1) {
                portField.setText(""+currentPort);
            }
            return false;
        } else if (!initedStatic) {
            portField.setText(""+staticPort);
            return true;
        }

        return initedStatic;
    }

    @Override
    public boolean preSave() throws SettingsException {
        prefToInt("HTTP Proxy Port", httpProxyPort.getText());
        prefToInt("SOCKS Proxy Port", socksProxyPort.getText());
        try {
            FileNameEncoder.baseName(socksTransparentHTTPProxyPorts.getText());
        } catch (NumberFormatException e) {
            throw new SettingsException("SOCKS Transparent HTTP proxying ports", "Please check the list of ports, one of them is invalid:\n" + e.getMessage());
        }
        return true;
    }

    @Override
    public boolean save() {
        ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();

        configuration.setTransparentProxy(transparentProxy.isSelected());
        configuration.setEnableSOCKSProxy(enableSOCKSProxy.isSelected());
        configuration.setDynamicHTTPPort(dynamicHTTPPort.isSelected());
        configuration.setDynamicSOCKSPort(dynamicSOCKSPort.isSelected());
        // Runs after preSave has accepted the text, so the parse here is expected to succeed.
        configuration.setPort(prefToIntSafe(httpProxyPort.getText()));
        configuration.setSOCKSPort(prefToIntSafe(socksProxyPort.getText()));
        configuration.setEnableSOCKSTransparentHTTPProxying(socksTransparentHTTPProxying.isSelected());
        configuration.setDefaultSOCKSTransparentHTTPProxyPorts(defaultSocksTransparentHTTPProxyPorts.isSelected());
        configuration.setSocksTransparentHTTPProxyPorts(FileNameEncoder.baseName(socksTransparentHTTPProxyPorts.getText()));

        // The return value comes from the outer panel's cross-page validation, not from these
        // fields alone.
        return ProxySettingsPanel.validateSettings();
    }
}
