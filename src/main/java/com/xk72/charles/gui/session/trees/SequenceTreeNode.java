/*
 * Tree node that carries a user object and its owning tree. It always reports itself as not a
 * leaf, so even empty nodes show as expandable.
 */
package com.xk72.charles.gui.session.trees;

import javax.swing.tree.DefaultMutableTreeNode;

class SequenceTreeNode extends DefaultMutableTreeNode {
    final SessionSequenceTree tree;

    SequenceTreeNode(SessionSequenceTree tree, Object userObject) {
        super(userObject);
        this.tree = tree;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }
}
