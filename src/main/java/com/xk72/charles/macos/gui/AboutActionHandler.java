/*
 * Turns the macOS About menu request into a call to the frame's about action, so the application's
 * own About behaviour runs instead of a system default.
 */
package com.xk72.charles.macos.gui;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;

final class AboutActionHandler implements AboutHandler {

	private MacOSGUIImpl owner;
	private CharlesFrame frame;

	AboutActionHandler(MacOSGUIImpl owner, CharlesFrame frame) {
		super();
		this.frame = frame;
	}

	public final void handleAbout(AppEvent.AboutEvent aboutEvent) {
		// The frame is the event source; the id is 0 and the action command is null.
		ActionEvent event = new ActionEvent(frame, 0, null);
		frame.aboutCharlesAction.actionPerformed(event);
	}

}
