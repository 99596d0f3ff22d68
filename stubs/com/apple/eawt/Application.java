// Stand-in for the macOS-only Apple extension API com.apple.eawt (no Maven artifact serves it).
// Behaves as on a machine without it: there is no Application instance.
package com.apple.eawt;

import java.awt.Window;

public class Application {

	private Application() {
	}

	/**
	 * Returns null: outside macOS there is no application to hook into.
	 */
	public static Application getApplication() {
		return null;
	}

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
