/*
 * Moves the throttling section of the settings between the live CharlesConfiguration and a
 * CharlesExport. The get overloads return the section from either holder typed as Configuration,
 * and the set overloads narrow it back to ThrottlingConfiguration before storing it. Import and
 * export both run through these four overrides.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

final class ThrottlingOption extends AbstractOption {
	ThrottlingOption(ConfigurationImportExport importExport, String name, Class configurationClass) {
		super(name, configurationClass);
	}

	/**
	 * The typed static helpers reach the same throttling slots as the overrides, without the
	 * Configuration supertype.
	 */
	private static ThrottlingConfiguration getThrottling(CharlesExport charlesExport) {
		return charlesExport.getThrottlingConfiguration();
	}

	private static void setThrottling(CharlesExport charlesExport, ThrottlingConfiguration throttling) {
		charlesExport.setThrottlingConfiguration(throttling);
	}

	private static ThrottlingConfiguration getThrottling(CharlesConfiguration config) {
		return config.getThrottlingConfiguration();
	}

	private static void setThrottling(CharlesConfiguration config, ThrottlingConfiguration configuration) {
		config.setThrottlingConfiguration(configuration);
	}

	@Override
	public final void set(CharlesConfiguration charlesConfiguration, Configuration config) {
		charlesConfiguration.setThrottlingConfiguration((ThrottlingConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getThrottlingConfiguration();
	}

	@Override
	public final void set(CharlesExport charlesExport, Configuration config) {
		charlesExport.setThrottlingConfiguration((ThrottlingConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesExport charlesExport) {
		return charlesExport.getThrottlingConfiguration();
	}
}
