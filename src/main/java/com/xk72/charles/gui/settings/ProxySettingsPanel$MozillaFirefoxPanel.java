package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

class ProxySettingsPanel$MozillaFirefoxPanel extends ProxySettingsPanel$AbstractIntegrationPanel {
    private final JCheckBox manualProfile = new JCheckBox("Manually choose profile path");
    final JTextField profilePath = new JTextField();
    private final JButton chooseProfilePath = new JButton("Choose…");
    private final Color profilePathBackground;

    public ProxySettingsPanel$MozillaFirefoxPanel(ProxySettingsPanel panel) {
        super(panel, CharlesContext.getInstance().getBundle().getString("settings.proxy.mozilla.name"));
        setHelp(ctx.getBundle().getString("settings.proxy.mozilla.help"));

        final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

        // The default background is kept so that a red marking can be undone.
        profilePathBackground = profilePath.getBackground();
        // A non-null stored path means the profile was chosen manually. With null the manual box
        // starts unchecked.
        if (proxyConfiguration.getFirefoxProfilePath() != null) {
            manualProfile.setSelected(true);
            profilePath.setText(proxyConfiguration.getFirefoxProfilePath());
        } else {
            manualProfile.setSelected(false);
        }
        manualProfile.addItemListener(panel);
        chooseProfilePath.addActionListener(new ProfilePathBrowseListener(this, panel));

        profilePath.getDocument().addDocumentListener(new MozillaFirefoxDocumentListener(this, panel));

        // The shared checkboxes are added before the profile controls, which fixes their order in
        // the layout.
        super.init(proxyConfiguration.getMozillaFirefoxConfiguration(), MozillaProxySettings.isEnabled());
        add(manualProfile, "gapy u");
        add(profilePath, "split 2");
        add(chooseProfilePath, "grow 0");
    }

    @Override
    public boolean save() {
        final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

        final boolean enablePanel = super.save(proxyConfiguration.getMozillaFirefoxConfiguration());

        // Unchecking the manual box stores null, so the next time this panel is built it starts
        // with manual selection off.
        if (!manualProfile.isSelected()) {
            proxyConfiguration.setFirefoxProfilePath(null);
        } else {
            proxyConfiguration.setFirefoxProfilePath(profilePath.getText());
        }

        // Enabling goes through ProxyIntegration, the same way applySystemProxy does. Disabling
        // calls MozillaProxySettings directly.
        if (enablePanel) {
            ProxyIntegration.enableFirefoxProxy(false);
        } else {
            MozillaProxySettings.disable();
        }

        return true;
    }

    /**
     * Red marks a manual path that MozillaProxySettings does not report as an active profile. With
     * manual selection off, the original background is always restored.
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
            // Turning manual selection off also clears the typed path. Switching back on therefore
            // starts with an empty field, which is then marked red.
            profilePath.setText(null);
            profilePath.setEnabled(false);
            chooseProfilePath.setEnabled(false);
        }
        updateProfileBackground();
    }
}
