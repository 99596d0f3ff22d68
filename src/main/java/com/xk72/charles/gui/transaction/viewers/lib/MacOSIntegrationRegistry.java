package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.macos.MacOSIntegration;
import com.xk72.charles.macos.MacOSIntegrations;

/**
 * Lazily loads the platform integration; the one instance is kept by MacOSIntegrations.
 */
public class MacOSIntegrationRegistry {
	/**
	 * Any failure, including a missing class, yields false, so callers never see an exception.
	 */
	public static boolean isAvailable() {
		return MacOSIntegrations.isSupported();
	}

	public static MacOSIntegration getPlatformImpl() {
		return MacOSIntegrations.getInstance();
	}

}
