package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer$CookieTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;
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

/**
 * Editable request-cookie table that rebuilds the transaction's cookie header from the rows.
 */
public final class CookieEditor extends CookieViewer {
    private Transaction transaction;
    private int row;

    public CookieEditor() {
    }

    @Override
    public final MacOSIntegrationRegistry setTransaction(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;
        return super.setTransaction(transaction, row);
    }

    @Override
    protected final CookieViewer$CookieTableModel createModel(List<Cookie> cookies) {
        return new CookieEditor$EditableCookieTableModel(cookies);
    }

    @Override
    protected final void configureTable(JTable table) {
        table.addMouseListener(new TablePopupListener(this, table));
        ContainerUtils.applyTableDefaults(table);
        ContainerUtils.applyTableLayout(table);
    }

    @Override
    public final boolean applyChanges(boolean silent) {
        if (!super.applyChanges(silent)) {
            return false;
        }
        // Pending cell edits are committed before the model is read.
        ContainerUtils.flushEdits((Container) table);
        if (transaction != null) {
            Fields fields = FieldsProvider.getFields(transaction, row);
            if (fields != null) {
                if (fields instanceof HttpFields) {
                    // This cast only holds because createModel always returns this editable model.
                    CookieEditor$EditableCookieTableModel editableCookieTableModel = (CookieEditor$EditableCookieTableModel) table.getModel();
                    List cookies = editableCookieTableModel.getCookies();
                    CookieList builder = new CookieList();
                    // Each cookie is rebuilt from its name and value in row order; any other
                    // cookie data is not carried over.
                    for (Iterator iterator = cookies.iterator(); iterator.hasNext();) {
                        Cookie cookie = (Cookie) iterator.next();
                        builder.add(new NameValuePair(cookie.getName(), cookie.getValue()));
                    }
                    fields.setCookies(CookieList.toHeaderString(builder));
                } else {
                    throw new IllegalStateException("CookieEditor only supports HttpFields");
                }
            }
        }
        return true;
    }

}
