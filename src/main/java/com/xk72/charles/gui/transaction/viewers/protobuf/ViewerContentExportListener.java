/*
 * When the action fires, stores a protobuf content-type configuration for the transaction and
 * mode. The configuration copies the message type, the JSON choice and the delimited mode from the
 * options.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.viewers.ContentTypeOptions;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewerContentExportListener implements ActionListener {

    private ContentTypeOptions content;
    private Transaction transaction;
    private int mode;

    ViewerContentExportListener(Transaction transaction, int mode, ContentTypeOptions content) {
        this.transaction = transaction;
        this.mode = mode;
        this.content = content;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        ViewerContentTypeConfig ctc = new ViewerContentTypeConfig();
        ctc.setType(ViewerContentType.PROTOBUF);
        // The options are read when the action fires, not when the listener is built, so the
        // choices current at the click are the ones saved.
        ctc.setProtobufMessageType(content.getMessageType());
        ctc.setJson(content.isJsonSelected());
        ctc.setProtobufDelimited(content.getDelimitedMode());
        // Storing goes through the static helper on AbstractProtocolBuffersViewer, keyed by both
        // the transaction and the mode.
        AbstractProtocolBuffersViewer.storeContentTypeConfig(transaction, mode, ctc);
    }

}
