/*
 * Finds the platform integration by reflection, preferring the GUI implementation and falling back
 * to the base one. The first instance created is cached in a static field.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.macos.MacOSIntegration;

/**
 * Lazily loads the platform integration.
 */
public class MacOSIntegrationRegistry {
	/**
	 * Any failure, including the base implementation class being absent, yields false instead of
	 * an exception.
	 */
	public static boolean isAvailable() {
		try {
			Class.forName("com.xk72.charles.macos.MacOSImpl");
			return MacOSIntegrationRegistry.getPlatformImpl().isAvailable();
		} catch (Throwable throwable) {
			return false;
		}
	}

	public static MacOSIntegration platformImpl;

	/**
	 * Synchronized so that concurrent first calls create only one instance. A GUI class that fails
	 * to load is skipped silently, while a failing fallback raises RuntimeException carrying only
	 * the cause's message.
	 */
	public static synchronized MacOSIntegration getPlatformImpl() {
		if (MacOSIntegrationRegistry.platformImpl == null) {
			try {
				MacOSIntegrationRegistry.platformImpl = (MacOSIntegration) Class.forName("com.xk72.charles.macos.gui.MacOSGUIImpl").newInstance();
			} catch (Throwable ignore1) {
				/* ignore */
			}
			if (MacOSIntegrationRegistry.platformImpl == null) {
				try {
					MacOSIntegrationRegistry.platformImpl = (MacOSIntegration) Class.forName("com.xk72.charles.macos.MacOSImpl").newInstance();
				} catch (Throwable e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		}
		return MacOSIntegrationRegistry.platformImpl;
	}

}
