package com.xk72.charles.macos;

import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;

public final class MacOSIntegrations {

	private static MacOSIntegration instance;

	public static boolean isSupported() {
		try{
			// Loading this class fails when the Apple extension classes are absent, so any failure
			// here reports the platform as unsupported.
			Class.forName("com.xk72.charles.macos.iFaq");
			return MacOSIntegrationRegistry.getIntegration().isAvailable();
		}catch(Throwable t){
			return false;
		}
	}
	
	/**
	 * Lazy instantiation of the singleton implementation.
	 */
	public synchronized static MacOSIntegration getInstance() {
		// The instance is held in the registry's field, not in the unused field of this class.
		if (MacOSIntegrationRegistry.instance != null) {
			return MacOSIntegrationRegistry.instance;
		}
		
		try {
			// The first choice is optional; any failure to load or instantiate it falls through to
			// the fallback below.
			MacOSIntegrationRegistry.instance = (MacOSIntegration) Class.forName("com.xk72.charles.macos.gui.vIQL").newInstance();
		} catch (Throwable ignore) {
		}
		
		if (MacOSIntegrationRegistry.instance == null) {
			try {
				MacOSIntegrationRegistry.instance = (MacOSIntegration) Class.forName("com.xk72.charles.macos.iFaq").newInstance();
			} catch (Throwable e) {
				// Only the message is kept, so the original exception's type and stack trace are
				// lost.
				throw new RuntimeException(e.getMessage());
			}
		}
		
		return MacOSIntegrationRegistry.instance;
	}
	
}
