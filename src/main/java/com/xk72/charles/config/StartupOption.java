/*
 * Moves the startup section of the settings between the live CharlesConfiguration and a
 * CharlesExport through two matched get/set pairs. The option's name and configuration class go to
 * AbstractOption. Each override is a single call on the matching holder.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

final class StartupOption extends AbstractOption {

	StartupOption(ConfigurationImportExport importExport, String name, Class configurationClass) {
		super(name, configurationClass);
	}

	private static StartupConfiguration getStartup(CharlesExport charlesExport) {
		return charlesExport.getStartupConfiguration();
	}

	private static void setStartup(CharlesExport charlesExport, StartupConfiguration configuration) {
		charlesExport.setStartupConfiguration(configuration);
	}

	private static StartupConfiguration getStartup(CharlesConfiguration config) {
		return config.getStartupConfiguration();
	}

	private static void setStartup(CharlesConfiguration config, StartupConfiguration configuration) {
		config.setStartupConfiguration(configuration);
	}

	@Override
	public final void set(CharlesConfiguration charlesConfiguration, Configuration config) {
		charlesConfiguration.setStartupConfiguration((StartupConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getStartupConfiguration();
	}

	@Override
	public final void set(CharlesExport charlesExport, Configuration config) {
		charlesExport.setStartupConfiguration((StartupConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesExport charlesExport) {
		return charlesExport.getStartupConfiguration();
	}
}
