/*
 * Turns the Set-Cookie tree table into an editor and writes edited cookies back to a transaction's
 * headers. buildView records the transaction and row and clears cookiesChanged, and
 * buildCookieTree keeps the cookie list given to the table model. setActive first stops open cell
 * edits. Then, only if markCookiesChanged has set the flag, it replaces all Set-Cookie headers
 * with one formatted header per cookie, in list order.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.awt.Color;
import java.awt.Container;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public final class SetCookieEditor extends SetCookieViewer {
    /**
     * Package-visible so markCookiesChanged can set it; cleared for each new view, so headers are
     * left untouched until a change is marked.
     */
    boolean cookiesChanged;
    private Transaction transaction;
    private int row;
    private List<SetCookie> cookies;

    public SetCookieEditor() {
    }

    @Override
    public final ViewResult buildView(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;
        this.cookiesChanged = false;
        return super.buildView(transaction, row);
    }

    @Override
    protected final TreeTableModel buildCookieTree(List<SetCookie> cookies) {
        // The same list given to the model is kept here, so setActive formats whatever the list
        // holds at that time.
        this.cookies = cookies;
        return new CookieTableModel(this, cookies);
    }

    @Override
    protected final void configureTable(JTreeTable treeTable) {
        JTextField c = new JTextField();
        c.setBorder(new LineBorder(Color.black));
        c.setHorizontalAlignment(JTextField.CENTER);
        c.setOpaque(true);
        // Tree-column cells get a centered, bordered text field, and all other cells get
        // MultiTypeCellEditor, which shows a TRUE/FALSE combo for Boolean values.
        treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(c));
        treeTable.setDefaultEditor(Object.class, new MultiTypeCellEditor());
        treeTable.addMouseListener(new TreeTablePopupListener(this, treeTable));
        ContainerUtils.enableTerminateEditOnFocusLost(treeTable);
        ContainerUtils.applyTableStyle(treeTable);
    }

    @Override
    public final boolean setActive(boolean silent) {
        if (!super.setActive(silent)) {
            return false;
        }
        // Open cell edits are stopped first, so a value still held in an editor is applied before
        // the headers are written.
        ContainerUtils.stopAllCellEditing((Container) table);
        if (transaction != null && cookiesChanged) {
            Fields fields = FieldsProvider.getHeaders(transaction, row);
            if (fields != null) {
                if (fields instanceof HttpFields) {
                    // Removing all Set-Cookie fields first keeps an edited cookie from appearing
                    // next to its old header.
                    fields.removeField("Set-Cookie");
                    for (Iterator iterator = cookies.iterator(); iterator.hasNext();) {
                        SetCookie cookie = (SetCookie) iterator.next();
                        String header = SetCookie.formatSetCookie(cookie);
                        fields.addField("Set-Cookie", header);
                    }
                } else {
                    throw new IllegalStateException("SetCookieEditor only supports HttpFields");
                }
            }
        }
        return true;
    }

    /**
     * Sets the flag that setActive checks before rewriting headers, and returns true.
     */
    static boolean markCookiesChanged(SetCookieEditor editor, boolean changed) {
        editor.cookiesChanged = true;
        return true;
    }

}
