/*
 * Makes the cookie viewer's table editable and writes the edits back into a transaction's headers.
 * buildView remembers the transaction and row so that setActive can later fetch the same headers.
 * createModel swaps in EditableCookieTableModel, whose rows the insert and delete actions change.
 * When setActive succeeds, it stops any open cell edit and rebuilds the cookie list from the
 * model's name and value pairs. It stores that list in the headers with setCookies, and throws
 * IllegalStateException for headers that are not HttpFields.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer.CookieTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.CookieList;
import com.xk72.charles.lib.cookies.NameValuePair;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.awt.Container;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;

public final class CookieEditor extends CookieViewer {
    private Transaction transaction;
    private int row;

    public CookieEditor() {
    }

    @Override
    public final ViewResult buildView(Transaction transaction, int row) {
        // Saved for setActive, which must write back into the same headers that this view shows.
        this.transaction = transaction;
        this.row = row;
        return super.buildView(transaction, row);
    }

    @Override
    protected final CookieViewer.CookieTableModel createModel(List<Cookie> cookies) {
        return new EditableCookieTableModel(cookies);
    }

    @Override
    protected final void configureTable(JTable table) {
        // Mouse events on the table go to a TablePopupListener built with this editor and table.
        table.addMouseListener(new TablePopupListener(this, table));
        // Ending the edit when focus is lost moves a typed value into the model instead of leaving
        // it in the cell editor.
        ContainerUtils.enableTerminateEditOnFocusLost(table);
        ContainerUtils.applyTableStyle(table);
    }

    @Override
    public final boolean setActive(boolean silent) {
        if (!super.setActive(silent)) {
            return false;
        }
        // Committing open cell edits first puts the last typed value in the model before the
        // headers are rebuilt.
        ContainerUtils.stopAllCellEditing((Container) table);
        if (transaction != null) {
            Fields fields = FieldsProvider.getHeaders(transaction, row);
            // Null headers are left alone and the call still returns true.
            if (fields != null) {
                if (fields instanceof HttpFields) {
                    CookieEditor.EditableCookieTableModel editableCookieTableModel = (CookieEditor.EditableCookieTableModel) table.getModel();
                    List cookies = editableCookieTableModel.getCookies();
                    // Only name and value are carried over; each cookie in the model becomes one
                    // pair, in table order.
                    CookieList builder = new CookieList();
                    for (Iterator iterator = cookies.iterator(); iterator.hasNext();) {
                        Cookie cookie = (Cookie) iterator.next();
                        builder.add(new NameValuePair(cookie.getName(), cookie.getValue()));
                    }
                    // The cookie header is rewritten as a whole, so rows deleted in the table
                    // disappear from the headers.
                    fields.setCookies(CookieList.toHeaderString(builder));
                } else {
                    throw new IllegalStateException("CookieEditor only supports HttpFields");
                }
            }
        }
        return true;
    }

    public static class EditableCookieTableModel extends CookieViewer.CookieTableModel {
        public EditableCookieTableModel(List<Cookie> list) {
            super(list);
        }

        /**
         * Inserts a placeholder cookie named "name" with value "value" at index i and shifts later
         * rows down; i may equal the row count to append.
         */
        public void addNewCookie(int i) {
            getCookies().add(i, new Cookie("name", "value"));
            fireTableRowsInserted(i, i);
        }

        /**
         * Removes the cookie at index i; an index outside the list makes the list throw before any
         * table event fires.
         */
        public void deleteCookie(int i) {
            getCookies().remove(i);
            fireTableRowsDeleted(i, i);
        }

        @Override
        public boolean isCellEditable(int i, int j) {
            // Every cell, name or value, can be edited.
            return true;
        }

        @Override
        public void setValueAt(Object obj, int i, int j) {
            // Column 0 sets the name and any other column sets the value; obj must be a String or
            // the cast throws.
            String s = (String) obj;
            try {
                if (j == 0) {
                    ((Cookie) getCookies().get(i)).setName(s);
                } else {
                    ((Cookie) getCookies().get(i)).setValue(s);
                }
            } catch (IllegalCookieValueException e) {
                // A rejected name or value is reported with its reason and the offending text
                // instead of being thrown to the table.
                CharlesContext.getInstance().error("Illegal Cookie Value",
                    String.format("%s - '%s'", new Object[]{e.getReason(), e.getValue()}));
            }
        }
    }
}
