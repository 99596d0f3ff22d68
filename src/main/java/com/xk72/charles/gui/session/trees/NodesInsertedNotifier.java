/*
 * Appends the child to the parent's list only when absent, then sends treeNodesInserted. A child
 * already present causes neither a change nor an event.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class NodesInsertedNotifier implements NodeListUpdater {
    private AbstractSessionTreeModel model;

    NodesInsertedNotifier(final AbstractSessionTreeModel model) {
        this.model = model;
    }

    public final void update(TreePath changingNodeTreePath, List<ModelNode> children, ModelNode child) {
        if (!children.contains(child)) {
            children.add(child);

            // The index is read back by indexOf after adding, so it is wherever the list actually
            // placed the child.
            TreeModelEvent event = model.createEvent(changingNodeTreePath, children, child);
            for (TreeModelListener l : model.listeners) {
                l.treeNodesInserted(event);
            }
        }
    }
}
