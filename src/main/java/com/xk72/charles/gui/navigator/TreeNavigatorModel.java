package com.xk72.charles.gui.navigator;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Model for tree navigators; objects are located by TreePath, not by row.
 */
public interface TreeNavigatorModel<T> extends NavigatorCallbacks<T> {
    /**
     * @param navigationNode the node whose path is required.
     * @return the path for this node, if it exists, or <code>null</code> if no path could be determined.
     */
    TreePath getPathFor(T navigationNode);

    /**
     * @return the tree model to use to populate the navigator.
     */
    TreeModel getTreeModel();
}
