// Stand-in for the macOS-only Apple extension API com.apple.eawt (no Maven artifact serves it).
// Behaves as the host does: there is an Application instance only where os.name names macOS; no
// application events arrive here.
package com.apple.eawt;

import java.awt.Window;

public class Application {

	private static Application application;

	private Application() {
	}

	/**
	 * Returns null outside macOS, where there is no application to hook into.
	 */
	public static synchronized Application getApplication() {
		if (application == null && System.getProperty("os.name", "").startsWith("Mac")) {
			application = new Application();
		}
		return application;
	}

	/**
	 * Every method below has an empty body here; Apple's class registers these handlers and acts
	 * on requests.
	 */
	public void addAppEventListener(AppEventListener listener) {
	}

	public void removeAppEventListener(AppEventListener listener) {
	}

	public void setAboutHandler(AboutHandler handler) {
	}

	public void setPreferencesHandler(PreferencesHandler handler) {
	}

	public void setQuitHandler(QuitHandler handler) {
	}

	public void setOpenFileHandler(OpenFilesHandler handler) {
	}

	public void requestForeground(boolean allWindows) {
	}

	public void requestToggleFullScreen(Window window) {
	}
}
