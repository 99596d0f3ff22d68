/*
 * Runnable that, when run, passes a node's new comparator to setChildComparator; a null comparator
 * restores the default order, and a structure-changed event follows either way.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.Comparator;

final class SortNodeTask implements Runnable {
    private ModelNode node;
    private Comparator comparator;
    private SessionStructureTreeBuilder owner;

    SortNodeTask(final SessionStructureTreeBuilder owner, ModelNode node, Comparator comparator) {
        this.owner = owner;
        this.node = node;
        this.comparator = comparator;
    }

    public final void run() {
        owner.treeStructure.setChildComparator(node, comparator);
    }
}
