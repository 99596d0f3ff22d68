/*
 * Settings page for throttling. It combines a mode panel, a table of hosts and a
 * ThrottleConfigurationPanel holding the global setting and a preset combo box.
 * setPanelConfiguration fills all three from a ThrottlingConfiguration, and getPanelConfiguration
 * rebuilds one from them. configurationUpdated then reconfigures the proxy and turns throttling on
 * or off. customPresets is shared with the add and remove preset actions. They change it directly,
 * then call the static accessors at the bottom to update the combo box and save the list at once.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ModePanel;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ThrottleSettingsPanel extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {

	private final ModePanel pMode;

	/**
	 * Custom presets in combo-box order; built-in presets stay in ThrottlingConfiguration.PRESETS
	 * and are never added here.
	 */
	final List<ThrottlingConfiguration.ThrottlePreset> customPresets = new ArrayList<>();
	
	final ThrottleConfigurationPanel globalConfig;

	private final LocationsTableHelper helper;

	public ThrottleSettingsPanel() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Throttling.name"));

		setHelp(CharlesContext.getInstance().getBundle().getString("tools.Throttling.help"));

		pMode = new ModePanel(getTitle(), 2, "hosts");
		add(pMode.getPanel());
		
		// Starts with no rows; setPanelConfiguration fills in the hosts.
		helper = new LocationsTableHelper(new ArrayList<>(), false, true);
		helper.setRowHeight(100);
		pMode.bindEnabledState(helper);
		helper.addTo(this);
		LayoutFactory.addSeparator(this);

		globalConfig = new ThrottleConfigurationPanel(this);
		final JPanel panel = globalConfig.getPanel();
		
		pMode.bindComponentEnabled(panel, false);
		
		add(panel);
	}

	@Override
	protected ThrottlingConfiguration getConfiguration() {
		return ctx.getConfiguration().getThrottlingConfiguration();
	}

	@Override
	protected ThrottlingConfiguration newConfiguration() {
		return new ThrottlingConfiguration();
	}

	@Override
	protected void getPanelConfiguration(final ThrottlingConfiguration configuration) {
		try {
			// preSave calls the same getSettings first, so invalid form input is reported there;
			// reaching this catch is treated as a program error.
			configuration.configure(globalConfig.getSettings());
		} catch (final SettingsException e) {
			throw new IllegalStateException("Unexpected SettingsException", e);
		}
		configuration.setSelectedHosts(pMode.isSelectedOnly());

		List<ThrottlingConfiguration.ThrottleHost> list = new ArrayList<>();
		// Each table row becomes a ThrottleHost holding only its location and enabled flag.
		for (ProxyHost host : helper.getModel().getRows()) {
			list.add(new ThrottlingConfiguration.ThrottleHost(host.getLocation(), host.isEnabled()));
		}
		configuration.getHosts().setList(list);

		// Passes customPresets itself, whereas saveCustomPresets passes a new ArrayList made from
		// it.
		configuration.setCustomPresets(customPresets);
	}

	private void saveCustomPresets() {
		// Writes into the live configuration and saves the whole config at once, so adding or
		// removing a preset is stored without the dialog's own save.
		final ThrottlingConfiguration config = getConfiguration();
		config.setCustomPresets(new ArrayList<>(customPresets));
		CharlesContext.getInstance().saveConfig();
	}


	@Override
	protected void setPanelConfiguration(final ThrottlingConfiguration configuration) {
		// Clearing first stops a repeated load from adding the same presets twice; applyPresets
		// then rebuilds the combo entries.
		customPresets.clear();
		customPresets.addAll(configuration.getCustomPresets());
		applyPresets();
		
		// Can switch the enabled state on, when the proxy is already throttling, but never off.
		pMode.setEnabled(ctx.getProxyManager().isThrottling() || pMode.isEnabled());
		pMode.setSelectedOnly(configuration.isSelectedHosts());

		globalConfig.setSettings(configuration.getGlobalThrottleSetting());

		List<ProxyHost> proxyHosts = new ArrayList<>();
		for (ThrottlingConfiguration.ThrottleHost host : configuration.getHosts().getList()) {
			proxyHosts.add(host.clone());
		}
		helper.getModel().setRows(proxyHosts);
	}

	private void applyPresets() {
		globalConfig.loadPresets();

		// Custom presets are added after globalConfig.loadPresets, in list order.
		for (ThrottlingConfiguration.ThrottlePreset preset : customPresets) {
			applyPreset(preset);
		}
	}

	private void applyPreset(final ThrottlingConfiguration.ThrottlePreset preset) {
		globalConfig.addPreset(preset);
	}

	private void applySetting(final Object value) {
		globalConfig.removePreset(value);
	}

	@Override
	protected void configurationUpdated() {
		// Brings the proxy servers in line with the settings before throttling, with the new settings, is
		// switched on or off.
		ctx.getProxyManager().reconfigure();
		ctx.getProxyManager().setThrottling(pMode.isEnabled());
	}
	
	/**
	 * Returns the first preset whose content matches, or null for a null or unmatched setting.
	 * Built-ins are checked first, so a custom preset with the same content as a built-in is never
	 * returned.
	 */
	private ThrottlingConfiguration.ThrottlePreset findPresetForSetting(final ThrottlingConfiguration.ThrottleSetting setting) {
		if (setting == null) {
			return null;
		}

        for (final ThrottlingConfiguration.ThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
            if (preset.contentEquals(setting)) {
                return preset;
            }

        }
		for (int i = 0; i < customPresets.size(); i++) {
			final ThrottlingConfiguration.ThrottlePreset preset = customPresets.get(i);
			if (preset.contentEquals(setting)) {
				return preset;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match against built-in and custom names; the add action passes a
	 * trimmed name.
	 */
	private boolean hasPresetNamed(final String name) {
        for (final ThrottlingConfiguration.ThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
            if (name.equals(preset.getName())) {
                return true;
            }
        }
        for (int i = 0; i < customPresets.size(); i++) {
			final ThrottlingConfiguration.ThrottlePreset preset = customPresets.get(i);
			if (name.equals(preset.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 2.0 gives "2" and 1.5 gives "1.5"; 1e10 saturates the int cast, so it fails the check and
	 * shows as "1.0E10".
	 */
	private static String formatNumber(final double d) {
		/* whole numbers are shown without a decimal part */
		return (d == (int)(d)) ? "" + (int)(d) : "" + d;
	}

    @Override
    public boolean preSave() throws SettingsException {
        // The result is discarded; the call only makes invalid form input throw SettingsException
        // here and block the save.
        globalConfig.getSettings();
        return super.preSave();
    }

	/* accessors used by the throttle configuration panel and its actions */

	static boolean isPresetNameTaken(final ThrottleSettingsPanel panel, final String name) {
		// Package-level static entry points that let the preset actions reach this panel's private
		// helpers.
		return panel.hasPresetNamed(name);
	}

	static void addPresetToComboBox(final ThrottleSettingsPanel panel, final ThrottlingConfiguration.ThrottlePreset preset) {
		panel.applyPreset(preset);
	}

	static void persistCustomPresets(final ThrottleSettingsPanel panel) {
		panel.saveCustomPresets();
	}

	static void removePresetFromComboBox(final ThrottleSettingsPanel panel, final Object value) {
		panel.applySetting(value);
	}

	static String formatNumberForField(final ThrottleSettingsPanel panel, final double d) {
		return formatNumber(d);
	}

	static ThrottlingConfiguration.ThrottlePreset findMatchingPreset(final ThrottleSettingsPanel panel,
			final ThrottlingConfiguration.ThrottleSetting setting) {
		return panel.findPresetForSetting(setting);
	}
}
