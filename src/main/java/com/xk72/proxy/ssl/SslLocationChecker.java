/*
 * Interface with a per-event intercept decision and a matching remove call.
 */
package com.xk72.proxy.ssl;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectionGuard;

public interface SslLocationChecker {
	
	boolean intercept(ProxyEvent event, ConnectionGuard check);

	void remove(ProxyEvent event);
	
}
