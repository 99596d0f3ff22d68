/*
 * Carries the access-control section of the settings between the live CharlesConfiguration and a
 * CharlesExport, as one AbstractOption built like the other section options. The two get overloads
 * read the section from either holder and the two set overloads write it back. Exporting therefore
 * pairs get(CharlesConfiguration) with set(CharlesExport), and importing runs the reverse.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

final class AccessControlOption extends AbstractOption {

	AccessControlOption(ConfigurationImportExport importExport, String name, Class configurationClass) {
		// Only the option name and configuration class are handed to AbstractOption.
		super(name, configurationClass);
	}

	private static AccessControlConfiguration getAccessControl(CharlesExport charlesExport) {
		return charlesExport.getAccessControlConfiguration();
	}

	private static void setAccessControl(CharlesExport charlesExport, AccessControlConfiguration configuration) {
		charlesExport.setAccessControlConfiguration(configuration);
	}

	private static AccessControlConfiguration getAccessControl(CharlesConfiguration config) {
		return config.getAccessControlConfiguration();
	}

	private static void setAccessControl(CharlesConfiguration config, AccessControlConfiguration configuration) {
		config.setAccessControlConfiguration(configuration);
	}

	@Override
	public final void set(CharlesConfiguration charlesConfiguration, Configuration config) {
		charlesConfiguration.setAccessControlConfiguration((AccessControlConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getAccessControlConfiguration();
	}

	@Override
	public final void set(CharlesExport charlesExport, Configuration config) {
		charlesExport.setAccessControlConfiguration((AccessControlConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesExport charlesExport) {
		return charlesExport.getAccessControlConfiguration();
	}
}
