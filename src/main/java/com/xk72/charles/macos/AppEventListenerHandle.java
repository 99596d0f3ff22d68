/*
 * Wraps a macOS app event listener so that only package code can create a handle or get the
 * listener back out; format delegates to SimpleFormatter.
 */
package com.xk72.charles.macos;

import com.apple.eawt.AppEventListener;
import com.xk72.util.css.SimpleFormatter;

public class AppEventListenerHandle {

	private AppEventListener listener;

	AppEventListenerHandle(AppEventListener listener) {
		this.listener = listener;
	}

	final AppEventListener getListener() {
		return listener;
	}

	public AppEventListenerHandle() {
	}

	public static String format(String s) {
		return SimpleFormatter.format(s);
	}

}
