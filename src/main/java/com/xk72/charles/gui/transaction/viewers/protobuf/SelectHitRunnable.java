/*
 * Focuses the text viewer's editor pane and selects the text from the hit's start to its end.
 * ProtobufTextViewer posts it with invokeLater, so it runs on the Swing event thread.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.find.ModelNodeHit;

final class SelectHitRunnable implements Runnable {

    private ModelNodeHit hit;
    private ProtobufTextViewer viewer;

    SelectHitRunnable(ProtobufTextViewer viewer, ModelNodeHit hit) {
        this.viewer = viewer;
        this.hit = hit;
    }

    @Override
    public final void run() {
        viewer.textViewer.getEditorPane().grabFocus();
        // Start and end are used as character offsets into the editor pane's document.
        viewer.textViewer.getEditorPane().select(hit.getStart(), hit.getEnd());
    }
}
