/*
 * Exposes a cookie's path as a table property, mapping between null and empty text through the
 * table model's emptyIfNull and nullIfEmpty helpers.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

final class CookiePathProperty extends CookieProperty {

	private CookieTableModel tableModel;
	
	CookiePathProperty(CookieTableModel model, SetCookie cookie, String name) {
		super(model, cookie, name);
		tableModel = model;
	}

	@Override
	public final Object getValue() { return CookieTableModel.emptyIfNull(tableModel, cookie.getPath()); }

	/**
	 * The value is cast to String, so a non-String value throws ClassCastException before the
	 * cookie is touched.
	 */
	@Override
	public final void setValue(Object value) { cookie.setPath(CookieTableModel.nullIfEmpty(tableModel, (String)value)); }

}
