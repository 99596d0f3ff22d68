package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Removes the selected nodes from their session.
 */
public class ClearAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ClearAction(ModelNode[] nodes) {
        super("Clear");
        // The array is kept, not copied, so later changes to it show when the action fires.
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nodes are removed in array order. An empty array removes nothing.
        for (ModelNode node : nodes) {
            node.remove();
        }
    }
}
