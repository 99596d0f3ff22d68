package com.xk72.charles.lib;

import com.xk72.charles.config.LocationPatternConfiguration;

/**
 * A class for creating location pattern configurations.
 *
 * @deprecated
 * @see com.xk72.charles.config.LocationPatternConfiguration
 */

@Deprecated
public final class LocationPatternFactory {

	/**
	 * Creates a new location pattern configuration.
	 */
	private static Object createConfiguration() {
		// Each call builds a new configuration; nothing is shared.
		return new LocationPatternConfiguration();
	}
}
