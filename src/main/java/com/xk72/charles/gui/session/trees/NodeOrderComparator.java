/*
 * Orders sibling nodes: the root sorts after everything, and Path nodes sort before Transaction
 * nodes; every other pair goes to the delegate. For example, a Path against a Transaction gives -1
 * whatever the delegate says, while two Paths are left to the delegate. getChildComparator unwraps
 * it to return the delegate.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

public final class NodeOrderComparator implements Comparator {
    private final ModelNode root;
    private final Comparator<ModelNode> delegate;

    public NodeOrderComparator(ModelNode root, Comparator<ModelNode> delegate) {
        this.root = root;
        this.delegate = delegate;
    }

    public final Comparator<ModelNode> getDelegate() {
        return delegate;
    }

    private int compareNodes(ModelNode o1, ModelNode o2) {
        if (o1 == o2) {
            return 0;
        } else if (o1 == root) {
            return 1;
        } else if (o2 == root) {
            return -1;
        } else if (o1 instanceof Path && o2 instanceof Transaction) {
            return -1;
        } else if (o1 instanceof Transaction && o2 instanceof Path) {
            return 1;
        }

        return delegate.compare(o1, o2);
    }

    public final int compare(Object o1,Object o2){
         ModelNode n1 = (ModelNode) o1;
         ModelNode n2 = (ModelNode) o2;

         return compareNodes(n1, n2);
    }
}
