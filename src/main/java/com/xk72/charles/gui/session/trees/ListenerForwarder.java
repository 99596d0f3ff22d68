/*
 * Sends a childInserted notice only to listeners that implement ChildInsertListener, for when the
 * node's own children aren't cached. It never modifies the list, and sends nothing when the child
 * isn't in it.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.tree.ChildInsertListener;
import com.xk72.charles.model.ModelNode;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class ListenerForwarder implements NodeListUpdater {
    private AbstractSessionTreeModel model;

    ListenerForwarder(final AbstractSessionTreeModel model) {
        this.model = model;
    }

    public final void update(TreePath changingNodeTreePath, List<ModelNode> children, ModelNode child) {
        TreeModelEvent event;
        if ((event = model.createEvent(changingNodeTreePath, children, child)) != null) {
            for (TreeModelListener l : model.listeners) {
                if (l instanceof ChildInsertListener) {
                    ((ChildInsertListener) l).childInserted(event);
                }
            }
        }
    }
}
