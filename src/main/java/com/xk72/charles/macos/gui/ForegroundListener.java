/*
 * Brings the main frame back into view when the application comes to the foreground. Moving to the
 * background does nothing.
 */
package com.xk72.charles.macos.gui;

import com.apple.eawt.AppEvent;
import com.apple.eawt.AppForegroundListener;
import com.xk72.charles.gui.CharlesFrame;

final class ForegroundListener implements AppForegroundListener {

	private MacOSGUIImpl owner;
	private CharlesFrame frame;

	ForegroundListener(MacOSGUIImpl owner, CharlesFrame frame) {
		super();
		this.frame = frame;
	}

	public final void appRaisedToForeground(AppEvent.AppForegroundEvent appforegroundevent) {
		// The frame is shown only if it is currently invisible; a frame that is already showing is
		// not touched.
		if (!frame.isVisible())
			frame.setVisible(true);
	}

	public final void appMovedToBackground(AppEvent.AppForegroundEvent appForegroundEvent) {}

}
