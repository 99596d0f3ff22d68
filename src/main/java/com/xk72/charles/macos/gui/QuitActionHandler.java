/*
 * Answers a macOS quit request by running the frame's quit action. The system quit is then
 * cancelled, so the application itself decides whether and how it exits.
 */
package com.xk72.charles.macos.gui;

import com.apple.eawt.AppEvent;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;

final class QuitActionHandler implements QuitHandler {

	private MacOSGUIImpl owner;
	private CharlesFrame frame;

	QuitActionHandler(MacOSGUIImpl macosguiimpl, CharlesFrame frame1) {
		super();
		this.frame = frame1;
	}

	public final void handleQuitRequestWith(AppEvent.QuitEvent quitEvent, QuitResponse quitResponse) {
		ActionEvent event = new ActionEvent(frame, 0, null);
		frame.quitAction.actionPerformed(event);
		// Cancelling every time means macOS never ends the process on its own. Any shutdown must
		// come from the quit action above.
		quitResponse.cancelQuit();
	}
}
