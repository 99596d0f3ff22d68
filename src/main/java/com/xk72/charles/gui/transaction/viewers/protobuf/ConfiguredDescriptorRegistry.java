/*
 * Keeps the descriptor registry in step with the descriptor files stored in the application
 * configuration. On construction it subscribes to configuration changes and loads every stored
 * descriptor, skipping those that fail to parse. Files added through addDescriptorFile are parsed
 * and also appended to the configuration, and removals take them out of both. The map links each
 * parsed file to its configuration entry so that removal can find that entry.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.repeat.FileCopier;
import com.app.protobuf.DescriptorFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class ConfiguredDescriptorRegistry extends com.app.protobuf.DescriptorRegistry
{
    /**
     * Keyed by the parsed file; each value is the configuration entry it was loaded from or saved
     * to.
     */
    private final Map<DescriptorFile, ProtobufConfiguration.DescriptorFile> descriptorFiles = new HashMap<>();

	public ConfiguredDescriptorRegistry()
	{
		ConfigChangeListener configChangeListener = new ConfigChangeListener(this);
		CharlesConfiguration configuration = CharlesContext.getInstance().getConfiguration();
		// The listener is registered before the first load, so a configuration change after this
		// point triggers a full reload.
		configuration.addPropertyChangeListener("protobufConfiguration", configChangeListener);
		loadConfiguredDescriptors();
	}

	final void loadConfiguredDescriptors()
	{
        ProtobufConfiguration config = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
        if (config.getDescriptors() != null) {
            for (ProtobufConfiguration.DescriptorFile df : config.getDescriptors()) {
                try {
                    // Calling super here parses the file without appending it to the configuration
                    // again, which the overridden addDescriptorFile would do.
                    DescriptorFile descriptorFile = super.addDescriptorFile(df.getName(), new ByteArrayInputStream(df.getDesc()));
                    descriptorFiles.put(descriptorFile, df);
                } catch (Exception e) {
                    // descriptor files that fail to load are skipped
                }
            }
        }
    }

    @Override
    public final void clearDescriptors() {
        // The map is cleared before the parent so that no entries remain for files the parent no
        // longer holds.
        descriptorFiles.clear();
        super.clearDescriptors();
    }

    @Override
	public final synchronized DescriptorFile addDescriptorFile(String name, InputStream inputStream) {
        // The stream is read fully into memory because the same bytes are needed twice: once to
        // parse and once to store in the configuration.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        FileCopier.copyStream(inputStream, buffer);
        byte[] desc = buffer.toByteArray();

        DescriptorFile descriptorFile = super.addDescriptorFile(name, new ByteArrayInputStream(desc));

        ProtobufConfiguration config = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
        ProtobufConfiguration.DescriptorFile df = new ProtobufConfiguration.DescriptorFile(name, desc);
        descriptorFiles.put(descriptorFile, df);
        config.getDescriptors().add(df);
		return descriptorFile;
	}

	@Override
	public final synchronized void removeDescriptorFile(DescriptorFile descriptorFile) {
		super.removeDescriptorFile(descriptorFile);

		// With no mapped entry, df is null and the configuration removal fails, so this throws
		// after the parent has already dropped the file.
		ProtobufConfiguration.DescriptorFile df = descriptorFiles.remove(descriptorFile);
        ProtobufConfiguration config = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
        if (!config.getDescriptors().remove(df)) {
			throw new IllegalStateException("Could not find descriptor in configuration to remove");
		}
	}
}
