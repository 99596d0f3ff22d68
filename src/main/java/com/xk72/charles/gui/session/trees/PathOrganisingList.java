package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Child list whose subclasses choose where each added node goes, e.g. paths ahead of transactions.
 */
abstract class PathOrganisingList extends ArrayList<ModelNode> {

    PathOrganisingList() {
    }

    PathOrganisingList(List<ModelNode> nodes) {
        for (ModelNode node : nodes) {
            // Each node goes through add, so insertPoint orders the initial nodes too. insertPoint
            // runs before the subclass constructor body, so it must not rely on subclass fields.
            add(node);
        }
    }

    public abstract int insertPoint(ModelNode node);

    @Override
    public boolean add(ModelNode node) {
        // Only add(E) is redirected. Other add methods still place nodes directly.
        super.add(insertPoint(node), node);
        return true;
    }
}
