/*
 * Schedules a re-sort of one model node in the session structure tree when a sort-order menu item
 * is checked or unchecked.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.session.trees.SessionStructureTreeBuilder;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SortOrderListener implements ItemListener {

    private SessionStructureTreeBuilder tree;
    private ModelNode node;
    private ModelNodeComparator comparator;
    private AbstractModelNodePopupMenu parentPopupMenu;

    SortOrderListener(AbstractModelNodePopupMenu parentPopupMenu, SessionStructureTreeBuilder tree, ModelNode node, ModelNodeComparator comparator) {
        this.tree = tree;
        this.node = node;
        this.comparator = comparator;
    }

    public final void itemStateChanged(ItemEvent itemEvent) {
        // Checking schedules a sort with the comparator's ordering, while unchecking schedules one
        // with a null comparator for the same node.
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            tree.scheduleSort(node, comparator.getComparator());
        } else {
            tree.scheduleSort(node, null);
        }
    }
}
