package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer$CookieTableModel;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;

import java.util.List;

/**
 * Cookie table model whose rows can be inserted, deleted and edited in place.
 */
public class CookieEditor$EditableCookieTableModel extends CookieViewer$CookieTableModel {
    public CookieEditor$EditableCookieTableModel(List<Cookie> list) {
        super(list);
    }

    public void addNewCookie(int i) {
        // New rows start as name "name" and value "value"; the index may go up to the list size.
        getCookies().add(i, new Cookie("name", "value"));
        fireTableRowsInserted(i, i);
    }

    public void deleteCookie(int i) {
        getCookies().remove(i);
        fireTableRowsDeleted(i, i);
    }

    @Override
    public boolean isCellEditable(int i, int j) {
        return true;
    }

    @Override
    public void setValueAt(Object obj, int i, int j) {
        String s = (String) obj;
        try {
            // Column 0 edits the name and every other column edits the value.
            if (j == 0) {
                ((Cookie) getCookies().get(i)).setName(s);
            } else {
                ((Cookie) getCookies().get(i)).setValue(s);
            }
        } catch (IllegalCookieValueException e) {
            // A rejected value leaves the cookie unchanged and shows an error instead of throwing.
            CharlesContext.getInstance().error("Illegal Cookie Value",
                String.format("%s - '%s'", new Object[]{e.getReason(), e.getValue()}));
        }
    }
}
