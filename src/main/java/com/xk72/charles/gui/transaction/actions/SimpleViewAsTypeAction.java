/*
 * Toggles a forced viewer content type on the holder's current transaction without asking for
 * options. If the request or response property already holds a config of this type, the property
 * is cleared. Otherwise it is replaced by a new config that sets only the type. ViewAsTypeAction
 * does the same toggle but opens a details dialog first.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SimpleViewAsTypeAction extends AbstractAction {
    private final TransactionHolder holder;
    /**
     * Only the lowest bit is read: when set, the action works on the request-side property; when
     * clear, it works on the response-side property.
     */
    private final int mode;
    private final ViewerContentType contentType;

//---------------------------------------------------------------------
    public SimpleViewAsTypeAction(TransactionHolder holder, int mode, ViewerContentType contentType) {
        // The display name of the content type becomes the menu label, so contentType must not be
        // null.
        super(contentType.getDisplayName());
        this.holder = holder;
        this.mode = mode;
        this.contentType = contentType;
    }

//---------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        Transaction transaction = holder.getTransaction();

        if (transaction != null) {
            TransactionViewerContentTypeManager.ViewerContentTypeConfig config;
            TransactionViewerContentTypeManager.ViewerContentTypeConfig newConfig;

            if ((mode & 1) != 0) {
                config = (TransactionViewerContentTypeManager.ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
            } else {
                config = (TransactionViewerContentTypeManager.ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
            }

            // If the response is shown as type X, choosing X stores null and removes the override.
            // Choosing Y stores a fresh Y config, which drops any protobuf or JSON options the X
            // config held.
            if (config == null || config.getType() != contentType) { // toggle via similar logic to:ViewAsType
                newConfig = new TransactionViewerContentTypeManager.ViewerContentTypeConfig(contentType, null, false, null);
            } else {
                newConfig = null;
            }

            if ((mode & 1) != 0) {
                // Stores null when toggling off, which clears the override on this side.
                transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", newConfig, true);
            } else {
                transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", newConfig, true);
            }
        }
    }
}
