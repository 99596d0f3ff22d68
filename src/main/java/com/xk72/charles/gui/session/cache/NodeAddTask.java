/*
 * Deferred step, posted by the cache's descendant-added handler, that adds one model node to its
 * owning cache when run.
 */
package com.xk72.charles.gui.session.cache;

import com.xk72.charles.model.ModelNode;

final class NodeAddTask implements Runnable {
    private NodeCache owner;
    private ModelNode node;

    NodeAddTask(NodeCache owner, ModelNode node) {
        this.owner = owner;
        this.node = node;
    }

    public final void run() {
        owner.addNode(node);
    }
}
