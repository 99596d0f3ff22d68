/*
 * Declares the macOS hooks: installing handlers for a frame, a proxy-enabled call and a
 * hidden-state query.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

public interface MacOSIntegration {

	public void installHandlers(CharlesFrame frame);

	void setProxyEnabled(boolean bEnabled);

	public boolean isHidden();

}
