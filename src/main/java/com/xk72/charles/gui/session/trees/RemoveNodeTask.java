/*
 * Runnable that holds a parent and child and, when run, removes the child through removeNode on
 * the builder's tree model.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

final class RemoveNodeTask implements Runnable {
    private ModelNode parent;
    private ModelNode child;
    private SessionStructureTreeBuilder owner;

    RemoveNodeTask(SessionStructureTreeBuilder owner, ModelNode parent, ModelNode child) {
        this.owner = owner;
        this.parent = parent;
        this.child = child;
    }

    public final void run() {
        owner.treeStructure.removeNode(parent, child);
    }
}
