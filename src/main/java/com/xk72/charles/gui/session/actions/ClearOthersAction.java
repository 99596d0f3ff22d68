package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Removes every node of the structure that is neither one of the selected nodes nor on the way
 * down to one of them.
 */
public class ClearOthersAction extends AbstractAction {

    private final List<ModelNode> nodes;

    public ClearOthersAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = Arrays.asList(nodes);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An empty selection clears nothing.
        if (nodes.isEmpty()) {
            return;
        }
        // The root is found from the first selected node only, so all selected nodes must share
        // one tree.
        ModelNode root = nodes.get(0);
        while (root.getParent() != null) {
            root = root.getParent();
        }
        clearOthers(root);
    }

    private void clearOthers(ModelNode parent) {
        // Iterates a copy because child.remove() changes the parent's child list during the loop.
        for (ModelNode child : new ArrayList<ModelNode>(parent.getChildren())) {
            if (nodes.contains(child)) {
                continue;
            }
            // Ancestors of a selection are kept and searched deeper. The children of a selected
            // node are never visited, so they stay.
            if (isAncestorOfSelected(child)) {
                clearOthers(child);
            } else {
                child.remove();
            }
        }
    }

    private boolean isAncestorOfSelected(ModelNode candidate) {
        for (ModelNode node : nodes) {
            for (ModelNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == candidate) {
                    return true;
                }
            }
        }
        return false;
    }
}
