/*
 * Runs on the Swing event thread, focusing the JSON text viewer's editor pane and then selecting
 * the hit's range from start to end.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.find.ModelNodeHit;

final class SelectHitRunnable implements Runnable {
    private ModelNodeHit hit;
    private JSONTextViewer viewer;

    SelectHitRunnable(JSONTextViewer viewer, ModelNodeHit hit) {
        this.viewer = viewer;
        this.hit = hit;
    }

    @Override
    public final void run() {
        viewer.textViewer.getEditorPane().grabFocus();
        viewer.textViewer.getEditorPane().select(hit.getStart(), hit.getEnd());
    }
}
