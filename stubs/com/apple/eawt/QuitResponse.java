// Stand-in for the macOS-only Apple extension API com.apple.eawt (no Maven artifact serves it).
// Behaves as on a machine without it: there is no Application instance.
package com.apple.eawt;

public class QuitResponse {

	QuitResponse() {
	}

	/**
	 * Empty here; Apple's cancelQuit stops the pending quit.
	 */
	public void cancelQuit() {
	}
}
