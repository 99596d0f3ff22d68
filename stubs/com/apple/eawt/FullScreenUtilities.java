// Stand-in for the macOS-only Apple extension API com.apple.eawt (no Maven artifact serves it).
// Behaves as on a machine without it: there is no Application instance.
package com.apple.eawt;

import java.awt.Window;

public final class FullScreenUtilities {

	private FullScreenUtilities() {
	}

	/**
	 * Does nothing: outside macOS windows have no native full screen mode.
	 */
	public static void setWindowCanFullScreen(Window window, boolean canFullScreen) {
	}

	/**
	 * Does nothing: no full screen events ever occur outside macOS.
	 */
	public static void addFullScreenListenerTo(Window window, FullScreenListener listener) {
	}
}
