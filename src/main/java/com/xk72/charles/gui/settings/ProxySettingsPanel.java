/*
 * Builds the proxy settings pages: a ports page, an options page, one OS integration page (Windows
 * or macOS, picked by support checks) and a Firefox page. Every page shares this outer object as
 * its checkbox and button listener, and any such event runs refreshPanels, which calls updateForm
 * on each page so enabled states follow the current ticks. preSave checks or corrects input and
 * save writes the form into the shared ProxyConfiguration from CharlesContext, then switches the
 * OS or browser proxy on or off. Integration pages read proxiesPanel.enableSOCKSProxy, so the
 * SOCKS choice on the ports page limits their SOCKS option.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.StringUtils;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import com.xk72.charles.mozilla.MozillaProxySettings;
import java.awt.Color;
import java.io.File;

public final class ProxySettingsPanel implements ActionListener, ItemListener {

    /**
     * Each page is handed this object so it can register it as a listener; the integration pages
     * reach proxiesPanel later, in updateForm and save, so it is declared and built first.
     */
    final ProxySettingsPanel.ProxiesPanel proxiesPanel = new ProxySettingsPanel.ProxiesPanel(this);
    private final ProxySettingsPanel.OptionsPanel optionsPanel = new ProxySettingsPanel.OptionsPanel(this);
    final ProxySettingsPanel.WindowsPanel windowsPanel = new ProxySettingsPanel.WindowsPanel(this);
    final ProxySettingsPanel.MacOSXPanel macOSXPanel = new ProxySettingsPanel.MacOSXPanel(this);
    final ProxySettingsPanel.MozillaFirefoxPanel firefoxPanel = new ProxySettingsPanel.MozillaFirefoxPanel(this);

    /**
     * The pages load their values from the configuration in their own constructors; refreshPanels
     * then runs after all five fields are set, so enabled states match those values before
     * anything is shown.
     */
    public ProxySettingsPanel() {
        refreshPanels();
    }

    /**
     * Windows is checked first, so on a system where it is supported the macOS check never runs.
     * The Windows and macOS pages are always constructed, even when they are not returned.
     * Example: with neither integration supported, only three pages come back: proxies, options,
     * Firefox.
     */
    public final SettingsPanel[] getPanels() {
        if (Win32ProxyManager.isSupported()) {
            return new SettingsPanel[]{proxiesPanel, optionsPanel, windowsPanel, firefoxPanel};
        }

        if (MacOSIntegrations.isSupported()) {
            return new SettingsPanel[]{proxiesPanel, optionsPanel, macOSXPanel, firefoxPanel};
        }

        return new SettingsPanel[]{proxiesPanel, optionsPanel, firefoxPanel};
    }

    /**
     * optionsPanel is not refreshed; it defines no updateForm and none of its controls depend on
     * others.
     */
    private void refreshPanels() {
        proxiesPanel.updateForm();
        windowsPanel.updateForm();
        macOSXPanel.updateForm();
        firefoxPanel.updateForm();
    }

    /**
     * The event itself is ignored: any registered checkbox change redraws every page.
     */
    public final void itemStateChanged(ItemEvent e) {
        refreshPanels();
    }

    /**
     * Fired by the two dynamic-port checkboxes, which initPortField registers; as with item
     * events, every page is refreshed.
     */
    public final void actionPerformed(ActionEvent e) {
        refreshPanels();
    }

    // Re-applies the OS and browser proxy integrations already enabled while the proxy listens on a
    // port.
    protected static boolean applySystemProxy() {
        // The result is returned even when no port is open, so a disabled proxy makes the caller's
        // save return false.
        final boolean enable = CharlesContext.getInstance().getProxyManager().isProxyEnabled();
        if (enable) {
            final int localHTTPPort = CharlesContext.getInstance().getProxyManager().getHttpPort();
            final int localSOCKSPort = CharlesContext.getInstance().getProxyManager().getSocksPort();
            // A port of -1 means that listener is not running; reapplying needs at least one.
            // Example: HTTP -1 and SOCKS 8889 still reapplies, while both -1 skips it.
            if (localHTTPPort != -1 || localSOCKSPort != -1) {
                ProxyIntegration.reapplyEnabledProxySettings();
            }
        }

        return enable;
    }

    static class MacOSXPanel extends ProxySettingsPanel.AbstractIntegrationPanel {
        public MacOSXPanel(ProxySettingsPanel panel) {
            super(panel, CharlesContext.getInstance().getBundle().getString("settings.proxy.macosx.name"));
            setHelp(ctx.getBundle().getString("settings.proxy.macosx.help"));
            // The enabled tick comes from the live macOS integration when it is supported,
            // otherwise it starts unticked.
            super.init(ctx.getConfiguration().getProxyConfiguration().getMacOSXConfiguration(), MacOSIntegrations.isSupported() ? MacOSIntegrations.getInstance().isProxyEnabled() : false);
        }

        @Override
        public boolean save() {
            final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();
            // The base save copies the checkboxes into the macOS configuration and returns the
            // state of the enable tick.
            final boolean enablePanel = super.save(proxyConfiguration.getMacOSXConfiguration());

            // The OS is touched only where the integration is supported; the method returns true
            // in every case, so this page never blocks a save.
            if (MacOSIntegrations.isSupported()) {
                if (enablePanel) {
                    ProxyIntegration.enableMacOSProxy();
                } else {
                    MacOSIntegrations.getInstance().disableProxies();
                }
            }

            return true;
        }
    }

    static class ProxiesPanel extends SettingsPanel {
        private final JCheckBox dynamicHTTPPort           = new JCheckBox("Use a dynamic port");
        private final JCheckBox dynamicSOCKSPort          = new JCheckBox("Use a dynamic port");
        private final JCheckBox socksTransparentHTTPProxying = new JCheckBox("Enable HTTP proxying over SOCKS");
        private final JCheckBox defaultSocksTransparentHTTPProxyPorts = new JCheckBox("Include default HTTP ports (80, 443, 8080, 8443)");
        private final JCheckBox transparentProxy = new JCheckBox("Enable transparent HTTP proxying");
        private final JTextField httpProxyPort = new JTextField(4);
        private final JTextField socksProxyPort = new JTextField(4);
        private final JTextField  socksTransparentHTTPProxyPorts = new JTextField(20);
        final JCheckBox enableSOCKSProxy = new JCheckBox("Enable SOCKS proxy");

        /**
         * True once the port field shows the configured static port. It lets updatePortField put
         * the static port back once when "dynamic" is unticked, then leave later typing alone.
         * Example: dynamic mode shows running port 54321 and the flag is false; unticking sets the
         * field to the static 8888 and the flag to true, and further refreshes keep the user's
         * edits.
         */
        private boolean initedStaticHTTPPort;
        private boolean initedStaticSOCKSPort;

        final ProxySettingsPanel settingsPanel;

        public ProxiesPanel(ProxySettingsPanel settingsPanel) {
            super(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.name"));

            this.settingsPanel = settingsPanel;
            setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.help"));

            // Besides filling the form, loadConfiguration registers the outer panel on both
            // dynamic-port checkboxes through initPortField.
            loadConfiguration(ctx.getConfiguration().getProxyConfiguration());

            // These two ticks drive enabled states here and on the integration pages, so they
            // report to the outer panel rather than to this page.
            enableSOCKSProxy.addItemListener(settingsPanel);
            socksTransparentHTTPProxying.addItemListener(settingsPanel);

            JButton restoreDefaultsButton = new JButton("Restore Defaults");
            JButton proxyHTTPButton = new JButton("HTTP Proxy Mode");
            JButton proxySOCKSButton = new JButton("SOCKS Proxy Mode");

            restoreDefaultsButton.addActionListener(new ProxiesResetAction(this, settingsPanel));
            proxyHTTPButton.addActionListener(new ProxiesClearListener(this, settingsPanel));
            proxySOCKSButton.addActionListener(new SocksProxyEnableListener(this, settingsPanel));

            JPanel httpPanel = new JPanel(LayoutFactory.insetLayout());
            String title = "HTTP Proxy";
            UIUtils.setGroupBoxTitle(httpPanel, title);
            httpPanel.add(new EnableAwareJLabel("Port:", httpProxyPort), "label, grow 0, split 3");
            httpPanel.add(httpProxyPort);
            httpPanel.add(dynamicHTTPPort, "grow 0");
            httpPanel.add(transparentProxy, "span");

            add(httpPanel);

            JPanel socksPanel = new JPanel(LayoutFactory.insetLayout());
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

            // MigLayout "split 3" puts the three buttons in one centred cell, and "wmin button"
            // gives each the platform minimum button width.
            JPanel buttonPanel = new JPanel(new MigLayout("center, ins 0"));
            buttonPanel.add(restoreDefaultsButton, "grow 0, split 3, wmin button");
            buttonPanel.add(proxyHTTPButton, "grow 0, wmin button");
            buttonPanel.add(proxySOCKSButton, "grow 0, wmin button");

            add(buttonPanel);
        }

        void loadConfiguration(ProxyConfiguration configuration) {
            transparentProxy.setSelected(configuration.isTransparentProxy());
            enableSOCKSProxy.setSelected(configuration.isEnableSOCKSProxy());

            // The flags record whether each field already shows the static port, which updateForm
            // needs later.
            initedStaticHTTPPort = initPortField(httpProxyPort, configuration.getPort(), ctx.getProxyManager().getHttpPort(), dynamicHTTPPort, configuration.isDynamicHTTPPort());
            initedStaticSOCKSPort = initPortField(socksProxyPort, configuration.getSOCKSPort(), ctx.getProxyManager().getSocksPort(), dynamicSOCKSPort, configuration.isDynamicSOCKSPort());

            socksTransparentHTTPProxying.setSelected(configuration.isEnableSOCKSTransparentHTTPProxying());
            defaultSocksTransparentHTTPProxyPorts.setSelected(configuration.isDefaultSOCKSTransparentHTTPProxyPorts());
            // Ports are shown comma-separated, the format that splitInts parses back in preSave
            // and save.
            socksTransparentHTTPProxyPorts.setText(StringUtils.joinInts(configuration.getSocksTransparentHTTPProxyPorts(), ", "));
        }

        /**
         * Ticks HTTP and unticks SOCKS on the given integration page, so the two modes stay
         * mutually exclusive.
         */
        static void selectHttpProxyMode(ProxySettingsPanel.AbstractIntegrationPanel panel) {
            panel.useHTTPProxy.setSelected(true);
            panel.useSOCKSProxy.setSelected(false);
        }

        /**
         * Mirror of selectHttpProxyMode: SOCKS ticked, HTTP unticked.
         */
        static void selectSocksProxyMode(ProxySettingsPanel.AbstractIntegrationPanel panel) {
            panel.useHTTPProxy.setSelected(false);
            panel.useSOCKSProxy.setSelected(true);
        }

        /**
         * Enabled states form a chain: with SOCKS off, every SOCKS control is disabled; the SOCKS
         * port needs SOCKS on and dynamic off; the transparent port controls need both SOCKS and
         * transparent proxying on. Example: SOCKS on, transparent off leaves the port list
         * disabled.
         */
        public void updateForm() {
            httpProxyPort.setEnabled(!dynamicHTTPPort.isSelected());
            dynamicSOCKSPort.setEnabled(enableSOCKSProxy.isSelected());
            socksProxyPort.setEnabled(enableSOCKSProxy.isSelected() && !dynamicSOCKSPort.isSelected());
            socksTransparentHTTPProxying.setEnabled(enableSOCKSProxy.isSelected());
            defaultSocksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() && socksTransparentHTTPProxying.isSelected());
            socksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() && socksTransparentHTTPProxying.isSelected());

            ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
            // Port text is refreshed from the live proxy manager on each refresh, so a dynamic
            // port shows the number the proxy is actually using.
            initedStaticHTTPPort = updatePortField(httpProxyPort, configuration.getPort(), ctx.getProxyManager().getHttpPort(), dynamicHTTPPort, initedStaticHTTPPort);
            initedStaticSOCKSPort = updatePortField(socksProxyPort, configuration.getSOCKSPort(), ctx.getProxyManager().getSocksPort(), dynamicSOCKSPort, initedStaticSOCKSPort);
        }

        // Returns whether the field now shows the configured static port.
        private boolean initPortField(JTextField portField, int staticPort, int currentPort, JCheckBox dynamicBox, boolean dynamic) {
            dynamicBox.setSelected(dynamic);
            dynamicBox.addActionListener(settingsPanel);

            if (dynamic) {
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
                StringUtils.splitInts(socksTransparentHTTPProxyPorts.getText());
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
            configuration.setPort(prefToIntSafe(httpProxyPort.getText()));
            configuration.setSOCKSPort(prefToIntSafe(socksProxyPort.getText()));
            configuration.setEnableSOCKSTransparentHTTPProxying(socksTransparentHTTPProxying.isSelected());
            configuration.setDefaultSOCKSTransparentHTTPProxyPorts(defaultSocksTransparentHTTPProxyPorts.isSelected());
            // preSave has already parsed this text, so splitInts is expected to succeed here.
            configuration.setSocksTransparentHTTPProxyPorts(StringUtils.splitInts(socksTransparentHTTPProxyPorts.getText()));

            // The OS and browser integrations are pointed at the saved ports.
            ProxySettingsPanel.applySystemProxy();
            return true;
        }
    }

    static class OptionsPanel extends SettingsPanel {
        private final JCheckBox preferIPv6addresses = new JCheckBox("Prefer IPv6 addresses when connecting to dual-stack hosts");
        private final JTextArea bypassDomains = new JTextArea(3, 20);

        public OptionsPanel(ProxySettingsPanel panel) {
            super(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.name"));
            setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.help"));

            final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();
            preferIPv6addresses.setSelected(proxyConfiguration.isPreferIPv6addresses());
            // Bypass entries are shown one per line; save splits them back the same way.
            bypassDomains.setText(StringUtils.joinLines(proxyConfiguration.getBypassDomains()));

            this.add(new JLabel("Bypass Charles for these Hosts & Domains:"));
            this.add(bypassDomains);
            this.add(LayoutFactory.htmlTextArea("Configures the browser or OS bypass proxy settings."));
            this.add(preferIPv6addresses, "gapy u");
        }

        /**
         * Makes the same two reads as the constructor, to reload the form from a given
         * configuration.
         */
        private void loadConfiguration(final ProxyConfiguration proxyConfiguration) {
            preferIPv6addresses.setSelected(proxyConfiguration.isPreferIPv6addresses());
            bypassDomains.setText(StringUtils.joinLines(proxyConfiguration.getBypassDomains()));
        }

        @Override
        public boolean preSave() throws SettingsException {
            final List<String> bypassDomainImports = StringUtils.splitList(bypassDomains.getText());
            boolean changed = false;
            // When splitList yields null there is nothing to check and the method falls through to
            // the base preSave.
            if (bypassDomainImports != null) {
                for (int i = 0; i < bypassDomainImports.size(); i++) {
                    final String original = bypassDomainImports.get(i);
                    String domain = original;
                    // stripping out protocol, port and path
                    int start = domain.indexOf("://");
                    if (start != -1) {
                        domain = domain.substring(start + 3);
                    }
                    final int end = domain.indexOf((int) ':');
                    if (end != -1) {
                        domain = domain.substring(0, end);
                    }
                    final int slashIndex = domain.indexOf((int) '/');
                    if (slashIndex != -1) {
                        domain = domain.substring(0, slashIndex);
                    }
                    // The character check runs before the changed test, so an unchanged entry with
                    // a bad character is rejected too.
                    for (int j = 0; j < domain.length(); j++) {
                        final char c = domain.charAt(j);
                        if (!(Character.isLetter(c) || Character.isDigit(c) || c == '.' || c == '*' || c == '-')) {
                            throw new SettingsException("Invalid domain value '" + original + "'.");
                        }
                    }
                    if (!domain.equals(original)) {
                        if (domain.length() == 0) {
                            throw new SettingsException("Invalid domain value '" + original + "'.");
                        }
                        changed = true;
                        bypassDomainImports.set(i, domain);
                    }
                }
            }
            if (changed) {
                // The user sees the corrected list and false is returned without calling the base
                // preSave. Those entries now equal their cut form, so the next preSave passes them
                // unchanged.
                ExtendedJOptionPane.showMessageDialog(this, "One or more of the bypass values you supplied included unnecessary information such as a protocol or port number.  Charles has automatically corrected these values.", getTitle() + " Warning", JOptionPane.WARNING_MESSAGE);
                bypassDomains.setText(StringUtils.joinLines(bypassDomainImports));
                return false;
            }

            return super.preSave();
        }

        /**
         * Runs the same steps as preSave but ends with true instead of the base preSave, so it
         * checks and corrects the list without the base validation.
         */
        private boolean validateBypassDomains() throws SettingsException {
            final List<String> bypassDomainImports = StringUtils.splitList(bypassDomains.getText());
            boolean changed = false;
            if (bypassDomainImports != null) {
                for (int i = 0; i < bypassDomainImports.size(); i++) {
                    final String original = bypassDomainImports.get(i);
                    String domain = original;
                    // stripping out protocol, port and path
                    int start = domain.indexOf("://");
                    if (start != -1) {
                        domain = domain.substring(start + 3);
                    }
                    final int end = domain.indexOf((int) ':');
                    if (end != -1) {
                        domain = domain.substring(0, end);
                    }
                    final int slashIndex = domain.indexOf((int) '/');
                    if (slashIndex != -1) {
                        domain = domain.substring(0, slashIndex);
                    }
                    for (int j = 0; j < domain.length(); j++) {
                        final char c = domain.charAt(j);
                        if (!(Character.isLetter(c) || Character.isDigit(c) || c == '.' || c == '*' || c == '-')) {
                            throw new SettingsException("Invalid domain value '" + original + "'.");
                        }
                    }
                    if (!domain.equals(original)) {
                        if (domain.length() == 0) {
                            throw new SettingsException("Invalid domain value '" + original + "'.");
                        }
                        changed = true;
                        bypassDomainImports.set(i, domain);
                    }
                }
            }
            if (changed) {
                ExtendedJOptionPane.showMessageDialog(this, "One or more of the bypass values you supplied included unnecessary information such as a protocol or port number.  Charles has automatically corrected these values.", getTitle() + " Warning", JOptionPane.WARNING_MESSAGE);
                bypassDomains.setText(StringUtils.joinLines(bypassDomainImports));
                return false;
            }
            return true;
        }

        @Override
        public boolean save() {
            final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();
            proxyConfiguration.setPreferIPv6addresses(preferIPv6addresses.isSelected());
            // The save result comes from applySystemProxy, so it is false whenever the proxy is
            // not enabled, even though the values are stored.
            proxyConfiguration.setBypassDomains(StringUtils.splitList(bypassDomains.getText()));

            return ProxySettingsPanel.applySystemProxy();
        }
    }

    /**
     * Shared part of the Windows, macOS and Firefox pages: four checkboxes whose labels are built
     * from the page name. Subclasses call init after their own setup, so these controls are loaded
     * and placed before any subclass controls.
     */
    abstract static class AbstractIntegrationPanel extends SettingsPanel {
        protected JCheckBox proxyEnabled;
        protected JCheckBox useHTTPProxy;
        protected JCheckBox useSOCKSProxy;
        protected JCheckBox enableProxyAtStartup;
        final ProxySettingsPanel proxySettingsPanel;

        public AbstractIntegrationPanel(ProxySettingsPanel panel, String name) {
            super(name);
            proxySettingsPanel = panel;
            proxyEnabled = new JCheckBox("Enable " + name + " proxy");
            useHTTPProxy = new JCheckBox("Use HTTP proxy");
            useSOCKSProxy = new JCheckBox("Use SOCKS proxy");
            enableProxyAtStartup = new JCheckBox("Enable " + name + " proxy on launch");
        }

        /**
         * configure runs before the listener is added, and only the enable tick reports to the
         * outer panel; the HTTP and SOCKS ticks do not trigger a refresh.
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

        /**
         * If the ports page has SOCKS disabled but this page asks for SOCKS, the stored choice is
         * switched to HTTP. Example: SOCKS ticked, HTTP unticked and SOCKS proxy off stores
         * useSOCKS false and useHTTP true. The returned enable tick lets each subclass turn its
         * integration on or off.
         */
        protected boolean save(final ProxyConfiguration.IntegrationConfiguration integrationConfiguration) {
            integrationConfiguration.setUseHTTP(useHTTPProxy.isSelected());
            integrationConfiguration.setUseSOCKS(useSOCKSProxy.isSelected());
            final boolean useSOCKS = proxySettingsPanel.proxiesPanel.enableSOCKSProxy.isSelected();
            if (!useSOCKS && integrationConfiguration.isUseSOCKS()) {
                integrationConfiguration.setUseSOCKS(false);
                integrationConfiguration.setUseHTTP(true);
            }
            integrationConfiguration.setEnableAtStartup(enableProxyAtStartup.isSelected());

            return proxyEnabled.isSelected();
        }

        /**
         * SOCKS is offered only when this integration is enabled and the ports page has the SOCKS
         * proxy on; the enable and on-launch ticks stay enabled.
         */
        public void updateForm() {
            useHTTPProxy.setEnabled(proxyEnabled.isSelected());
            useSOCKSProxy.setEnabled(proxyEnabled.isSelected() && proxySettingsPanel.proxiesPanel.enableSOCKSProxy.isSelected());
        }
    }

    static class WindowsPanel extends ProxySettingsPanel.AbstractIntegrationPanel
    {
        /**
         * Holds the same object as proxySettingsPanel in the base class.
         */
        final ProxySettingsPanel settingsPanel;

        public WindowsPanel(ProxySettingsPanel settingsPanel) {
            super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.proxy.windows.name"));
            this.settingsPanel = settingsPanel;

            setHelp(ctx.getBundle().getString("settings.proxy.windows.help"));
            // The enable tick starts from the live Windows proxy state rather than from stored
            // configuration.
            init(ctx.getConfiguration().getProxyConfiguration().getWindowsConfiguration(), Win32ProxyManager.isEnabled());
        }

        @Override
        public boolean save() {
            // Unlike the macOS page there is no support check here; the return value is always
            // true.
            boolean enabled = save(ctx.getConfiguration().getProxyConfiguration().getWindowsConfiguration());
            if (enabled) {
                ProxyIntegration.enableWindowsProxy();
            } else {
                Win32ProxyManager.disableProxy();
            }

            return true;
        }
    }

    static class MozillaFirefoxPanel extends ProxySettingsPanel.AbstractIntegrationPanel {
        private final JCheckBox manualProfile = new JCheckBox("Manually choose profile path");
        final JTextField profilePath = new JTextField();
        private final JButton chooseProfilePath = new JButton("Choose…");
        /**
         * The field's original background, kept so updateProfileBackground can undo the red
         * marking.
         */
        private final Color profilePathBackground;

        public MozillaFirefoxPanel(ProxySettingsPanel panel) {
            super(panel, CharlesContext.getInstance().getBundle().getString("settings.proxy.mozilla.name"));
            setHelp(ctx.getBundle().getString("settings.proxy.mozilla.help"));

            final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

            profilePathBackground = profilePath.getBackground();
            // A stored non-null path means manual profile mode; save writes null when manual mode
            // is off, and that is read back here as automatic.
            if (proxyConfiguration.getFirefoxProfilePath() != null) {
                manualProfile.setSelected(true);
                profilePath.setText(proxyConfiguration.getFirefoxProfilePath());
            } else {
                manualProfile.setSelected(false);
            }
            manualProfile.addItemListener(panel);
            chooseProfilePath.addActionListener(new ProfilePathBrowseListener(this, panel));

            profilePath.getDocument().addDocumentListener(new MozillaFirefoxDocumentListener(this, panel));

            // init runs after the profile listeners are set up, so the shared enable controls come
            // first and the profile controls are added below them.
            super.init(proxyConfiguration.getMozillaFirefoxConfiguration(), MozillaProxySettings.isEnabled());
            add(manualProfile, "gapy u");
            add(profilePath, "split 2");
            add(chooseProfilePath, "grow 0");
        }

        @Override
        public boolean save() {
            final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

            final boolean enablePanel = super.save(proxyConfiguration.getMozillaFirefoxConfiguration());

            // Unticking manual mode stores null, not the field text, so the next construction
            // starts in automatic mode.
            if (!manualProfile.isSelected()) {
                proxyConfiguration.setFirefoxProfilePath(null);
            } else {
                proxyConfiguration.setFirefoxProfilePath(profilePath.getText());
            }

            if (enablePanel) {
                ProxyIntegration.enableFirefoxProxy(false);
            } else {
                MozillaProxySettings.disable();
            }

            return true;
        }

        /**
         * Red marks a manual path that is missing or that MozillaProxySettings does not report as
         * an active profile. The early returns keep the red, and any other case restores the saved
         * background, including automatic mode.
         */
        final void updateProfileBackground() {
            if (manualProfile.isSelected()) {
                if (profilePath.getText() == null) {
                    profilePath.setBackground(Color.red);
                    return;
                } else if (!MozillaProxySettings.isActiveProfile(new File(profilePath.getText()))) {
                    profilePath.setBackground(Color.red);
                    return;
                }
            }
            profilePath.setBackground(profilePathBackground);
        }

        @Override
        public void updateForm() {
            super.updateForm();
            if (manualProfile.isSelected()) {
                profilePath.setEnabled(true);
                chooseProfilePath.setEnabled(true);
            } else {
                // Unticking manual mode clears the path, so the field is empty if manual mode is
                // ticked again.
                profilePath.setText(null);
                profilePath.setEnabled(false);
                chooseProfilePath.setEnabled(false);
            }
            updateProfileBackground();
        }
    }
}
