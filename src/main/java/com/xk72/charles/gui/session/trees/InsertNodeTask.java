/*
 * Runnable that holds a parent and child and, when run, inserts the child through insertNode on
 * the builder's tree model.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

final class InsertNodeTask implements Runnable {
    private ModelNode parent;
    private ModelNode child;
    private SessionStructureTreeBuilder owner;

    InsertNodeTask(final SessionStructureTreeBuilder owner, ModelNode parent, ModelNode child) {
        this.owner = owner;
        this.parent = parent;
        this.child = child;
    }

    public final void run() {
        owner.treeStructure.insertNode(parent, child);
    }
}
