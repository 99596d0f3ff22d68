/*
 * Toggles a forced viewer content type on the request or response of the holder's transaction.
 * Choosing the type already in effect clears it at once. Otherwise an OK/Cancel "Details" dialog
 * shows ContentTypeOptions prefilled from a copy of the current config, with the new type already
 * set. A ContentTypeDetailsListener receives this action, the working config, the options and the
 * transaction. saveContentTypeConfig is package-private and final, so code in this package such as
 * that listener can store a config through it.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.transaction.viewers.ContentTypeOptions;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class ViewAsTypeAction extends AbstractAction {
    private final TransactionHolder holder;
    /**
     * Only the lowest bit is read: when set, the request-side property is used; when clear, the
     * response-side property is used.
     */
    private final int mode;
    private final ViewerContentType contentType;

//---------------------------------------------------------------------
    public ViewAsTypeAction(TransactionHolder holder, int mode, ViewerContentType contentType) {
        super(contentType.getDisplayName() + "\u2026");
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
            if ((mode & 1) != 0) {
                config = (TransactionViewerContentTypeManager.ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
            } else {
                config = (TransactionViewerContentTypeManager.ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
            }

            // Selecting the type already in effect removes the override without opening the
            // dialog.
            if (config != null && config.getType() == contentType) {
                // toggle off
                saveContentTypeConfig(transaction, null);
                return;
            }
            // Works on a new object, so the stored property is not changed while the dialog is
            // open. For a stored config of type X with protobuf message M, choosing Y yields a
            // copy of type Y that still carries M, and M prefills the dialog.
            config = (config == null) ? new TransactionViewerContentTypeManager.ViewerContentTypeConfig()
                    : new TransactionViewerContentTypeManager.ViewerContentTypeConfig(config.getType(), config.getProtobufMessageType(), config.isJson(), config.isProtobufDelimited());
            config.setType(contentType);

            final ContentTypeOptions options = new ContentTypeOptions();
            options.setMessageType(config.getProtobufMessageType());
            options.setDelimitedMode(config.isProtobufDelimited());
            options.setJsonSelected(config.isJson());

            final JPanel panel = new JPanel(LayoutFactory.labelLayout("hidemode 3"));

            options.addToPanel(panel);

            // Whether a config is stored after the dialog closes is left to
            // ContentTypeDetailsListener.
            DialogPlacement.showOkCancelDialog("Details", panel, new ContentTypeDetailsListener(this, config, options, transaction), CharlesFrame.getInstance());
        }
    }

//---------------------------------------------------------------------
    final void saveContentTypeConfig(Transaction transaction, ViewerContentTypeConfig config) {
        // Stores the config under the request or response property key according to mode. Passing
        // null removes the override.
        if ((mode & 1) != 0) {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        } else {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
    }
}
