package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.lib.FileNameEncoder;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * General proxy options: the IPv6 preference and the bypass list, with one host or domain per
 * line.
 */
class ProxySettingsPanel$OptionsPanel extends SettingsPanel {
    private final JCheckBox preferIPv6addresses = new JCheckBox("Prefer IPv6 addresses when connecting to dual-stack hosts");
    private final JTextArea bypassDomains = new JTextArea(3, 20);

    public ProxySettingsPanel$OptionsPanel(ProxySettingsPanel panel) {
        super(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.name"));
        setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.help"));

        final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();
        preferIPv6addresses.setSelected(proxyConfiguration.isPreferIPv6addresses());
        bypassDomains.setText(FileNameEncoder.joinLines(proxyConfiguration.getBypassDomains()));

        this.add(new JLabel("Bypass Charles for these Hosts & Domains:"));
        this.add(bypassDomains);
        this.add(LayoutFactory.htmlTextArea("Configures the browser or OS bypass proxy settings."));
        this.add(preferIPv6addresses, "gapy u");
    }

    /**
     * Loads the same values as the constructor.
     */
    private void loadConfiguration(final ProxyConfiguration proxyConfiguration) {
        preferIPv6addresses.setSelected(proxyConfiguration.isPreferIPv6addresses());
        bypassDomains.setText(FileNameEncoder.joinLines(proxyConfiguration.getBypassDomains()));
    }

    @Override
    public boolean preSave() throws SettingsException {
        final List<String> bypassDomainImports = FileNameEncoder.parentPath(bypassDomains.getText());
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
                // Cutting at the colon before the slash means "host:80/x" and "host/x:80" both
                // reduce to "host".
                final int end = domain.indexOf((int) ':');
                if (end != -1) {
                    domain = domain.substring(0, end);
                }
                final int slashIndex = domain.indexOf((int) '/');
                if (slashIndex != -1) {
                    domain = domain.substring(0, slashIndex);
                }
                // Only letters, digits, '.', '*' and '-' pass, so "*.example.com" is accepted.
                // Spaces, underscores or IPv6 brackets throw. Character.isLetter also accepts
                // non-ASCII letters.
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
        // Returning false stops this save after the text area is rewritten with the corrected
        // list. The next attempt then parses only cleaned values and reaches super.preSave.
        if (changed) {
            ExtendedJOptionPane.showMessageDialog(this, "One or more of the bypass values you supplied included unnecessary information such as a protocol or port number.  Charles has automatically corrected these values.", getTitle() + " Warning", JOptionPane.WARNING_MESSAGE);
            bypassDomains.setText(FileNameEncoder.joinLines(bypassDomainImports));
            return false;
        }

        return super.preSave();
    }

    /**
     * Performs the same normalisation and checks as preSave, but returns true at the end instead
     * of deferring to super.preSave.
     */
    private boolean validateBypassDomains() throws SettingsException {
        final List<String> bypassDomainImports = FileNameEncoder.parentPath(bypassDomains.getText());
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
            bypassDomains.setText(FileNameEncoder.joinLines(bypassDomainImports));
            return false;
        }
        return true;
    }

    @Override
    public boolean save() {
        final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();
        proxyConfiguration.setPreferIPv6addresses(preferIPv6addresses.isSelected());
        // The list is parsed again from the text area. After a successful preSave it holds only
        // cleaned entries.
        proxyConfiguration.setBypassDomains(FileNameEncoder.parentPath(bypassDomains.getText()));

        // Saving the options re-applies the system and Firefox integrations, which picks up the
        // new bypass list. The result is the proxy's enabled flag, not whether storing succeeded.
        return ProxySettingsPanel.applySystemProxy();
    }
}
