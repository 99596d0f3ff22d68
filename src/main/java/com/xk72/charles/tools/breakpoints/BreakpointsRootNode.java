/*
 * Root node of the breakpoints tree. It keeps a reference to its model and always reports itself
 * as a non-leaf, so the tree treats it as expandable even when it has no children.
 */
package com.xk72.charles.tools.breakpoints;

import javax.swing.tree.DefaultMutableTreeNode;

class BreakpointsRootNode extends DefaultMutableTreeNode
{
    BreakpointsRootNode(BreakpointsTreeModel builder, Object userObject)
    {
        super(userObject);
        this.builder = builder;
    }

    public boolean isLeaf()
    {
        return false;
    }

    final BreakpointsTreeModel builder;
}
