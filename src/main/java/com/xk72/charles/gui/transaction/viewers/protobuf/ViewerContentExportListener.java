package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.viewers.ContentTypeOptions;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewerContentExportListener implements ActionListener {

    private ContentTypeOptions content;
    private ContentExportState owner;

    ViewerContentExportListener(ContentExportState owner, ContentTypeOptions content) {
        this.owner = owner;
        this.content = content;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        ViewerContentTypeConfig ctc = new ViewerContentTypeConfig();
        ctc.setType(ViewerContentType.PROTOBUF);
        ctc.setProtobufMessageType(content.getProtobufMessageType());
        ctc.setJson(content.getJson());
        ctc.setProtobufDelimited(content.isDelimited());
        AbstractProtocolBuffersViewer.access$000(owner.viewer, owner.transaction, owner.mode, ctc);
    }

}
