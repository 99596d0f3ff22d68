/*
 * Routes the macOS Preferences menu request to the frame's preferences action, so the
 * application's own settings dialog opens rather than a system default.
 */
package com.xk72.charles.macos.gui;

import com.apple.eawt.AppEvent;
import com.apple.eawt.PreferencesHandler;
import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;

final class PreferencesActionHandler implements PreferencesHandler {

	private MacOSGUIImpl owner;
	private CharlesFrame frame;

	PreferencesActionHandler(MacOSGUIImpl owner, CharlesFrame frame) {
		super();
		this.frame = frame;
	}

	public final void handlePreferences(AppEvent.PreferencesEvent preferencesEvent) {
		// The frame is the event source; the id is 0 and the action command is null.
		ActionEvent event = new ActionEvent(frame, 0, null);
		frame.preferencesAction.actionPerformed(event);
	}

}
