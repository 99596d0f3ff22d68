/*
 * Sets up the structure navigator tree: the root node is hidden so its children appear as
 * top-level entries with expand handles, several unconnected nodes can be selected together, and
 * nodes are drawn by the session renderer.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.navigator.AbstractTreeNavigator;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.model.ModelNode;

import javax.swing.tree.TreeSelectionModel;

public final class StructureTreeNavigator extends AbstractTreeNavigator<ModelNode> {

    public StructureTreeNavigator(TreeNavigatorModel<ModelNode> model) {
        super(model, ModelNode.class);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        tree.setCellRenderer(new SessionTreeCellRenderer());

        tree.addTreeExpansionListener(new TreeExpansionHandler());
    }
}
