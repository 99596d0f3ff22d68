package com.xk72.charles.gui.session.cache;

import com.xk72.charles.model.ModelNode;

/**
 * Pushes a model change to the node's value on the event thread. Nothing happens when the node is
 * not cached.
 */
final class NodeUpdateTask implements Runnable {
    private NodeCache owner;
    private ModelNode node;

    NodeUpdateTask(NodeCache owner, ModelNode node) {
        this.owner = owner;
        this.node = node;
    }

    public final void run() {
        Object value;
        // The map is read under the cache lock, but updateValue is called outside it.
        synchronized (owner) {
            value = owner.nodeValues.get(node);
        }
        if (value != null)
            owner.updateValue(node, value);
    }
}
