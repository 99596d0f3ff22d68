/*
 * Keeps the owner's hidden flag in step with the hide and unhide events macOS reports, so isHidden
 * can answer without querying the system.
 */
package com.xk72.charles.macos.gui;

import com.apple.eawt.AppEvent;
import com.apple.eawt.AppHiddenListener;

final class HiddenStateListener implements AppHiddenListener {

	private MacOSGUIImpl owner;

	HiddenStateListener(MacOSGUIImpl owner) {
		super();
		this.owner = owner;
	}

	public final void appUnhidden(AppEvent.AppHiddenEvent appUnhiddenEvent) {
		owner.hidden = false;
	}

	public final void appHidden(AppEvent.AppHiddenEvent appHiddenEvent) {
		owner.hidden = true;
	}

}
