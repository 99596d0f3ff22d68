/*
 * Sends treeNodesChanged for the child at its current index in the parent's list, leaving the list
 * as it is. Nothing is sent when the child isn't found.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class NodesChangedNotifier implements NodeListUpdater {
    private AbstractSessionTreeModel model;

    NodesChangedNotifier(final AbstractSessionTreeModel model) {
        this.model = model;
    }

    public final void update(TreePath changingNodeTreePath, List<ModelNode> children, ModelNode child) {
        TreeModelEvent event;
        if ((event = model.createEvent(changingNodeTreePath, children, child)) != null) {
            for (TreeModelListener l : model.listeners) {
                l.treeNodesChanged(event);
            }
        }
    }
}
