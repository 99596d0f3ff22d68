/*
 * Runnable that asks the macOS application to toggle full screen for one window, for
 * enableFullScreen to queue on the Swing event thread; any Throwable is logged as a warning
 * instead of being thrown.
 */
package com.xk72.charles.macos;

import com.apple.eawt.Application;

import java.awt.Window;
import java.util.logging.Level;

final class FullScreenToggleTask implements Runnable {

	private MacOSImpl owner;
	private Window window;

	FullScreenToggleTask(MacOSImpl owner, Window window) {
		this.owner = owner;
		this.window = window;
	}

	@Override
	public final void run() {
		try {
        	Application.getApplication().requestToggleFullScreen(this.window);
        } catch (Throwable t) {
        	MacOSImpl.log.log(Level.WARNING, "Failed to toggle fullscreen mode", t);
        }
	}
	
}
