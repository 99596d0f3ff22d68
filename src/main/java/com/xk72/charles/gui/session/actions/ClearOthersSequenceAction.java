package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Removes every transaction of the session except the selected ones, as the sequence lists them.
 */
public class ClearOthersSequenceAction extends AbstractAction {

    private final List<ModelNode> nodes;

    public ClearOthersSequenceAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = Arrays.asList(nodes);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An empty selection clears nothing.
        if (nodes.isEmpty()) {
            return;
        }
        ModelNode root = nodes.get(0);
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // Nodes are collected first and removed afterwards, so the tree is not changed while
        // collectOthers iterates it.
        List<ModelNode> others = new ArrayList<ModelNode>();
        collectOthers(root, others);
        for (ModelNode other : others) {
            other.remove();
        }
    }

    private void collectOthers(ModelNode parent, List<ModelNode> others) {
        for (ModelNode child : parent.getChildren()) {
            // A Transaction's children are never visited. Nodes that are not transactions are only
            // searched, never removed.
            if (child instanceof Transaction) {
                if (!nodes.contains(child)) {
                    others.add(child);
                }
            } else {
                collectOthers(child, others);
            }
        }
    }
}
