/*
 * Deferred step, posted by the cache's descendant-removed handler, that removes one model node
 * from its owning cache when run.
 */
package com.xk72.charles.gui.session.cache;

import com.xk72.charles.model.ModelNode;

final class NodeRemoveTask implements Runnable {
    private NodeCache owner;
    private ModelNode node;

    NodeRemoveTask(NodeCache owner, ModelNode node) {
        this.owner = owner;
        this.node = node;
    }

    public final void run() {
        owner.removeNode(node);
    }
}
