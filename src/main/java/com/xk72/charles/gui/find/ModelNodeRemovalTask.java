/*
 * Runnable that removes a node from the dialog's hits tree model and then shows the model's
 * remaining hit count in the status label.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.ModelNode;

final class ModelNodeRemovalTask implements Runnable {
    private ModelNode fromNode, toNode;
    private AdvancedFindDialog dialog;
    
    ModelNodeRemovalTask(AdvancedFindDialog dialog, ModelNode fromNode, ModelNode toNode) {
        this.dialog = dialog;
        this.fromNode = fromNode;
        this.toNode = toNode;
    }

    @Override
    public final void run() {
        // fromNode is passed as the parent and toNode as the node removed; removal also lowers the
        // hit count read next.
        this.dialog.hitsTreeModel.removeNode(this.fromNode, this.toNode);
        long sessionHits = this.dialog.hitsTreeModel.getSession();
        this.dialog.statusLabel.setText("Displaying " + NumberFormatter.getInstance().format(sessionHits) + " results");
    }
}
