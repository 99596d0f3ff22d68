/*
 * Sets up a navigator tree over session model nodes where several unconnected nodes can be
 * selected at once, each drawn by the session tree cell renderer.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.AbstractTreeNavigator;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.model.ModelNode;

import javax.swing.tree.TreeSelectionModel;

public final class SequenceTreeNavigator extends AbstractTreeNavigator<ModelNode> {
    
    public SequenceTreeNavigator(TreeNavigatorModel<ModelNode> model) {
        super(model, ModelNode.class);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(new SessionTreeCellRenderer());
    }
}
