/*
 * Moves the focus section of the settings between the live CharlesConfiguration and a
 * CharlesExport by pairing each holder's getter with the other holder's setter. Each override
 * passes the object straight through, with no transformation.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

final class FocusOption extends AbstractOption {

	FocusOption(ConfigurationImportExport importExport, String name, Class configurationClass) {
		super(name, configurationClass);
	}

	/**
	 * These static helpers give typed access to the same two focus slots that the overrides below
	 * reach through the Configuration supertype.
	 */
	private static FocusConfiguration getFocus(CharlesExport charlesExport) {
		return charlesExport.getFocusConfiguration();
	}

	private static void setFocus(CharlesExport charlesExport, FocusConfiguration configuration) {
		charlesExport.setFocusConfiguration(configuration);
	}

	private static FocusConfiguration getFocus(CharlesConfiguration config) {
		return config.getFocusConfiguration();
	}

	private static void setFocus(CharlesConfiguration config, FocusConfiguration configuration) {
		config.setFocusConfiguration(configuration);
	}

	@Override
	public final void set(CharlesConfiguration charlesConfiguration, Configuration config) {
		charlesConfiguration.setFocusConfiguration((FocusConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getFocusConfiguration();
	}

	@Override
	public final void set(CharlesExport charlesExport, Configuration config) {
		charlesExport.setFocusConfiguration((FocusConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesExport charlesExport) {
		return charlesExport.getFocusConfiguration();
	}
}
