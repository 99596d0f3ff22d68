/*
 * Base for named cookie table properties; each subclass reads and writes one field of the shared
 * SetCookie, and toString returns the name.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

public abstract class CookieProperty {

	/**
	 * Subclasses read and write their field on this cookie directly.
	 */
	protected final SetCookie cookie;
	private String name, description;
	private CookieTableModel model;
	
	public CookieProperty(CookieTableModel model, SetCookie cookie, String name) {
		this.cookie = cookie;
		this.name = name;
	}
	
	public final String getName() { return name; }
	public abstract Object getValue();
	public abstract void setValue(Object value);
	@Override
	public String toString() { return name; }

}
