/*
 * Covers the macOS features the application uses: pointing system proxy settings at local ports
 * and back, reporting that state through property change events, full-screen windows, and hide and
 * unhide notifications.
 */
package com.xk72.charles.macos;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;

public interface MacOSIntegration {

	void addPropertyChangeListener(PropertyChangeListener listener);
	
	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
	boolean isAvailable();
	
	/**
	 * Bypass entries are passed through to the system proxy settings.
	 */
	void enableProxies(int httpProxyPort, int sslProxyPort, List<String> proxyBypassDomains);

	void disableProxies();

	boolean isProxyEnabled();
		
	void enableFullScreen(Window window, StartupConfiguration configuration);
	
	Action createFullScreenAction(Window window);
	
	AppEventListenerHandle registerAppEventListener(AppVisibilityCallback callback);
	
	void unregisterAppEventListener(AppEventListenerHandle handle);
	
}
