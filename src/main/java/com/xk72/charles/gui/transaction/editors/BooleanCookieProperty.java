package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

/**
 * Exposes a cookie's Secure flag as a Boolean table property.
 */
final class BooleanCookieProperty extends CookieProperty {
    private CookieTableModel cookieEditor;

    BooleanCookieProperty(CookieTableModel cookieEditor, SetCookie cookie, String name) {
        super(cookieEditor, cookie, name);
    }

    @Override
    public final Object getValue() {
        return cookie.isSecure();
    }

    @Override
    public final void setValue(Object value) {
        // The value must be a Boolean; a null here is unboxed by setSecure's primitive parameter and
        // throws.
        cookie.setSecure((Boolean) value);
    }
}
