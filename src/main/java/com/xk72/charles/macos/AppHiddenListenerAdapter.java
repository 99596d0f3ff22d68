/*
 * Passes macOS app hide and unhide events straight to an AppVisibilityCallback, so callers never
 * depend on the com.apple.eawt listener interface.
 */
package com.xk72.charles.macos;

import com.apple.eawt.AppEvent.AppHiddenEvent;
import com.apple.eawt.AppHiddenListener;

final class AppHiddenListenerAdapter implements AppHiddenListener {

	private MacOSImpl owner;
	private AppVisibilityCallback callback;

	AppHiddenListenerAdapter(MacOSImpl owner, AppVisibilityCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void appHidden(AppHiddenEvent appHiddenEvent) {
		this.callback.onHidden();
	}
	
	@Override
	public final void appUnhidden(AppHiddenEvent appHiddenEvent) {
		this.callback.onUnhidden();
	}

}
