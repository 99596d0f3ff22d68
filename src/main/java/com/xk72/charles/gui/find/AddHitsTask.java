/*
 * Runnable that passes one batch of hits to the dialog's hits tree model; SearchResultListener
 * queues it with SwingUtilities.invokeLater.
 */
package com.xk72.charles.gui.find;

import java.util.List;

final class AddHitsTask implements Runnable {
    private List hits;
    private SearchResultListener owner;
    
    AddHitsTask(SearchResultListener owner, List hits) {
        this.owner = owner;
        this.hits = hits;
    }

    @Override
    public final void run() {
        this.owner.dialog.hitsTreeModel.addHits(this.hits);
    }
}
