/*
 * Builds the event before removing, because createEvent needs the child's index and can no longer
 * find it afterwards. An absent child means no removal and no event.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class NodesRemovedNotifier implements NodeListUpdater {
    private AbstractSessionTreeModel model;

    NodesRemovedNotifier(final AbstractSessionTreeModel model) {
        this.model = model;
    }

    public final void update(TreePath changingNodeTreePath, List<ModelNode> children, ModelNode child) {
        TreeModelEvent event;
        if ((event = model.createEvent(changingNodeTreePath, children, child)) != null) {
            children.remove(child);
            for (TreeModelListener l : model.listeners) {
                l.treeNodesRemoved(event);
            }
        }
    }
}
