/*
 * Receives notifications when the application is hidden or shown again.
 */
package com.xk72.charles.macos;

public interface AppVisibilityCallback {
	
	public void onUnhidden();
	
	public void onHidden();

}
