/*
 * On any change to the protobufConfiguration property, the registry is cleared and then reloaded
 * from the current configuration.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ConfigChangeListener
	implements PropertyChangeListener
{
	private ConfiguredDescriptorRegistry registry;

	ConfigChangeListener(ConfiguredDescriptorRegistry registry)
	{
		this.registry = registry;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		// Clearing first means the reload starts from an empty registry instead of adding to the
		// old entries.
		registry.clearDescriptors();
		registry.loadConfiguredDescriptors();
	}
}
