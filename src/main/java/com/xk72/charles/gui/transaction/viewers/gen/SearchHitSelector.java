/*
 * Runnable that moves focus to a viewer's editor pane and selects the text range between a search
 * hit's start and end.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

final class SearchHitSelector implements Runnable {
    private ModelNodeHit hit;
    private PaneViewerBase viewer;

    SearchHitSelector(PaneViewerBase viewer, ModelNodeHit hit) {
        this.viewer = viewer;
        this.hit = hit;
    }

    @Override
    public final void run() {
        viewer.viewer.getEditorPane().grabFocus();
        viewer.viewer.getEditorPane().select(hit.getStart(), hit.getEnd());
    }
}
