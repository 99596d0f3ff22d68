/*
 * Interface with two no-argument hooks, onStart and onFinish, for implementers to fill in.
 */
package com.xk72.proxy.ssl;

public interface ConnectionCallback {

	void onStart();

	void onFinish();
}
