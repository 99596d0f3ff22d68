/*
 * Writes a window's full-screen state into the StartupConfiguration after each macOS transition
 * has finished, and enableFullScreen reads that state back on a later start.
 */
package com.xk72.charles.macos;

import com.apple.eawt.AppEvent.FullScreenEvent;
import com.apple.eawt.FullScreenListener;
import com.xk72.charles.config.StartupConfiguration;

final class FullScreenStateListener implements FullScreenListener {
	
	private MacOSImpl owner;
	private StartupConfiguration configuration;

	FullScreenStateListener(MacOSImpl owner, StartupConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Only the completed transitions update the setting, so an interrupted transition leaves the
	 * last stored value alone.
	 */
	@Override
	public final void windowExitingFullScreen(FullScreenEvent evt) {
	}

	@Override
	public final void windowExitedFullScreen(FullScreenEvent evt) {
		configuration.setFullscreen(false);
	}

	@Override
	public final void windowEnteringFullScreen(FullScreenEvent evt) {
	}

	@Override
	public final void windowEnteredFullScreen(FullScreenEvent evt) {
		configuration.setFullscreen(true);
	}

}
