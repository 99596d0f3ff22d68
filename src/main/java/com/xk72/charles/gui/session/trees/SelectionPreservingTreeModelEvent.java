package com.xk72.charles.gui.session.trees;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * Removal event for a node that is re-inserted right away at its sorted place; the navigator tree
 * ignores it so the node keeps its selection.
 */
public class SelectionPreservingTreeModelEvent extends TreeModelEvent {

    public SelectionPreservingTreeModelEvent(Object source, TreePath path, int[] childIndices, Object[] children) {
        // Only the type marks the event. Listeners other than the navigator tree see an ordinary
        // removal.
        super(source, path, childIndices, children);
    }
}
