/*
 * Moves the protobuf section of the settings between the live CharlesConfiguration and a
 * CharlesExport. Exporting reads the section with get(CharlesConfiguration) and stores it with
 * set(CharlesExport), and importing runs the reverse.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

final class ProtobufOption extends AbstractOption {
	/**
	 * The name and configuration class go to AbstractOption.
	 */
	ProtobufOption(ConfigurationImportExport importExport, String name, Class configurationClass) {
		super(name, configurationClass);
	}

	private static ProtobufConfiguration getProtobuf(CharlesExport charlesExport) {
		return charlesExport.getProtobufConfiguration();
	}

	private static void setProtobuf(CharlesExport charlesExport, ProtobufConfiguration configuration) {
		charlesExport.setProtobufConfiguration(configuration);
	}

	private static ProtobufConfiguration getProtobuf(CharlesConfiguration config) {
		return config.getProtobufConfiguration();
	}

	private static void setProtobuf(CharlesConfiguration config, ProtobufConfiguration configuration) {
		config.setProtobufConfiguration(configuration);
	}

	@Override
	public final void set(CharlesConfiguration charlesConfiguration, Configuration config) {
		charlesConfiguration.setProtobufConfiguration((ProtobufConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getProtobufConfiguration();
	}

	@Override
	public final void set(CharlesExport charlesExport, Configuration config) {
		charlesExport.setProtobufConfiguration((ProtobufConfiguration) config);
	}

	@Override
	public final Configuration get(CharlesExport charlesExport) {
		return charlesExport.getProtobufConfiguration();
	}
}
