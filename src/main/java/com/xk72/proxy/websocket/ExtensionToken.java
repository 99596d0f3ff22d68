/*
 * A mutable holder for one parsed extension: its name and its parameters, where a value of null
 * means the parameter was given without '='.
 */
package com.xk72.proxy.websocket;

import java.util.HashMap;
import java.util.Map;

public final class ExtensionToken {
	public String name;
	public Map<String, String> params = new HashMap<String, String>();
}
