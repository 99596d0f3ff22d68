/*
 * Hands out one shared MacOSIntegration, created by reflection on first request, so its classes
 * are loaded only by name.
 */
package com.xk72.charles.macos;


public final class MacOSIntegrations {

	private static MacOSIntegration instance;

	public static boolean isSupported() {
		// Any Throwable, whether a class that cannot load or an exception from getInstance, gives
		// false instead of propagating.
		try{
			Class.forName("com.xk72.charles.macos.MacOSImpl");
			return getInstance().isAvailable();
		}catch(Throwable t){
			return false;
		}
	}
	
	/**
	 * Lazy instantiation of the singleton implementation.
	 */
	public synchronized static MacOSIntegration getInstance() {
		if (instance != null) {
			return instance;
		}
		
		// MacOSGUIImpl is tried first, and any failure to load or construct it is swallowed; only
		// a failure of MacOSImpl escapes, as a RuntimeException that carries just the message.
		try {
			instance = (MacOSIntegration) Class.forName("com.xk72.charles.macos.gui.MacOSGUIImpl").newInstance();
		} catch (Throwable ignore) {
		}
		
		if (instance == null) {
			try {
				instance = (MacOSIntegration) Class.forName("com.xk72.charles.macos.MacOSImpl").newInstance();
			} catch (Throwable e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		
		return instance;
	}
	
}
