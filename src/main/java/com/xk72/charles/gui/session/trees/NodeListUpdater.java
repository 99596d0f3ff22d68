/*
 * Strategy that applies one kind of change for a child within its parent's cached child list and
 * notifies listeners, given the parent's tree path.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.List;

import javax.swing.tree.TreePath;

interface NodeListUpdater {
    void update(TreePath changingNodeTreePath, List<ModelNode> children, ModelNode child);
}
