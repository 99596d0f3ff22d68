/*
 * Moves the user-interface section of the settings between the live CharlesConfiguration and a
 * CharlesExport, as one of the AbstractOption subclasses. Writes on both sides cast the value to
 * UserInterfaceConfiguration and hand it to the holder's setter. Reads from the export return the
 * section directly. Reads from the live configuration also query the display font and its size
 * before returning the same object.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

final class UserInterfaceOption extends AbstractOption {
	private String label;
	private Integer fontSize;

	UserInterfaceOption(ConfigurationImportExport importExport, String name, Class configurationClass) {
		// The option name and configuration class are passed to AbstractOption.
		super(name, configurationClass);
	}

	private static UserInterfaceConfiguration getUserInterface(CharlesExport charlesExport) {
		return charlesExport.getUserInterfaceConfiguration();
	}

	private static void setUserInterface(CharlesExport charlesExport, UserInterfaceConfiguration configuration) {
		charlesExport.setUserInterfaceConfiguration(configuration);
	}

	private UserInterfaceConfiguration getUserInterface(CharlesConfiguration config) {
		UserInterfaceConfiguration userface = config.getUserInterfaceConfiguration();
		userface.getDisplayFont();
		userface.getDisplayFontSize();
		return userface;
	}

	private static void setUserInterface(CharlesConfiguration config, UserInterfaceConfiguration configuration) {
		config.setUserInterfaceConfiguration(configuration);
	}

	@Override
	public final void set(CharlesConfiguration charlesConfiguration, Configuration config) {
		charlesConfiguration.setUserInterfaceConfiguration((UserInterfaceConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		UserInterfaceConfiguration config = charlesConfiguration.getUserInterfaceConfiguration();
		config.getDisplayFont();
		config.getDisplayFontSize();
		return config;
	}

	@Override
	public final void set(CharlesExport charlesExport, Configuration config) {
		charlesExport.setUserInterfaceConfiguration((UserInterfaceConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesExport charlesExport) {
		return charlesExport.getUserInterfaceConfiguration();
	}
}
