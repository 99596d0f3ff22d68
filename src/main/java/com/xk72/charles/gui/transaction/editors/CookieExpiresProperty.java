package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

/**
 * Table property exposing a cookie's expiry date; reads and writes pass through the table model's helpers
 * in both directions.
 */
final class CookieExpiresProperty extends CookieProperty {

	private CookieTableModel tableModel;
	
	CookieExpiresProperty(CookieTableModel model, SetCookie cookie, String name) {
		super(model, cookie, name);
		tableModel = model;
	}

	@Override
	public final Object getValue() { return CookieTableModel.emptyIfNull(tableModel, cookie.getExpires()); }

	/**
	 * The cast requires a String value; any other type throws ClassCastException before the cookie
	 * changes.
	 */
	@Override
	public final void setValue(Object value) { cookie.setExpires(CookieTableModel.nullIfEmpty(tableModel, (String)value)); }

}
