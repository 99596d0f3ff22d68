/*
 * Settings page for three launch options, each a checkbox mapped to one StartupConfiguration flag.
 * The constructor fills the boxes from the live configuration. save writes them back into that
 * live object, while export writes them into a new one. Both go through applyToConfiguration, so
 * the box-to-flag mapping lives in one place.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.StartupConfiguration;

import javax.swing.JCheckBox;

public class StartupSettingsPanel extends SettingsPanel implements ImportExportPanel<StartupConfiguration> {

    private final JCheckBox bNewSession = new JCheckBox("Open a new session");
    private final JCheckBox bThrottling = new JCheckBox("Start throttling");
    private final JCheckBox bCheckUpdates = new JCheckBox("Check for updates");

    public StartupSettingsPanel() {
        super("Launch");

        // The checkbox fields are already set up here, because field initialisers run right after
        // super returns.
        setImportedConfiguration(ctx.getConfiguration().getStartupConfiguration());
        
        add(bNewSession);
        add(bThrottling);
        add(bCheckUpdates);
    }

    public static void main(String[] args) {
        new StartupSettingsPanel().test();
    }

	@Override
	public StartupConfiguration getExportConfiguration() {
		// A new object, so exporting never changes the live startup settings.
		final StartupConfiguration c = new StartupConfiguration();
		applyToConfiguration(c);
		return c;
	}


	@Override
	public void setImportedConfiguration(final StartupConfiguration configuration) {
		bNewSession.setSelected(configuration.isNewSession());
		bThrottling.setSelected(configuration.isThrottling());
		bCheckUpdates.setSelected(configuration.isCheckUpdates());
	}

	@Override
    public boolean save() {
		applyToConfiguration(ctx.getConfiguration().getStartupConfiguration());
        return true;
    }

	private void applyToConfiguration(final StartupConfiguration configuration) {
		configuration.setNewSession(bNewSession.isSelected());
		configuration.setThrottling(bThrottling.isSelected());
		configuration.setCheckUpdates(bCheckUpdates.isSelected());
	}
}
