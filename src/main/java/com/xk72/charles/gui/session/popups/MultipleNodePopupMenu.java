/*
 * Context menu for a selection of several nodes. prepare adds bulk actions and a navigator switch,
 * but leaves out the single-location helpers (SSL proxying and the tool items), because toLocation
 * here always throws. The Ignore box instead draws on toLocations, which gathers one location per
 * node.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.charles.gui.session.tables.ModelNodeNavigator;
import com.xk72.charles.gui.session.trees.SequenceTreeNavigator;
import com.xk72.charles.gui.session.trees.StructureTreeNavigator;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.DiffAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.SwitchSequenceNavigatorAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

public class MultipleNodePopupMenu extends AbstractModelNodePopupMenu {

    public MultipleNodePopupMenu(ModelNode[] nodes, NavigatorView<?> navigator, LocationFilterRegistry focusManager, AdvancedFindDialog findDialog) {
        super(nodes, navigator, focusManager, findDialog);
    }

    protected void prepare(MouseEvent e) {

        // Diff is offered only for exactly two selected nodes that are both Transactions. Three
        // transactions, or one transaction and a host, get no Diff.
        if (nodes.length == 2 && (nodes[0] instanceof Transaction) && (nodes[1] instanceof Transaction)) {
            DiffAction action = new DiffAction(nodes);
            add(action);
        }
        add(new CopyURLsAction(nodes));
        add(new SaveTransactionsAction(nodes));
        add(new ExportAction(nodes));
        addSeparator();
        add(new RepeatAction(nodes));
        add(new AdvancedRepeatAction(nodes));
        add(new ValidateAction(nodes));
        add(new PublishAction(nodes));
        addSeparator();
        // Offers the view the selection is not already in: the structure view from the table or
        // sequence tree, and the sequence view from the structure tree. Any other navigator gets
        // neither.
        if (navigator instanceof ModelNodeNavigator || navigator instanceof SequenceTreeNavigator) {
            add(new SwitchStructureNavigatorAction(nodes, navigator));
        } else if (navigator instanceof StructureTreeNavigator) {
            add(new SwitchSequenceNavigatorAction(nodes, navigator));
        }
        addSeparator();
        if (addReorder())
            addSeparator();
        addFocus();
        addIgnore();
        addSeparator();
        addClear();
        addClearOthers();
    }

    /**
     * Several nodes have no single location, so every caller must go through toLocations instead.
     */
    protected Location toLocation() {
        throw new UnsupportedOperationException();
    }

    /**
     * Nodes without a location are skipped and duplicates are kept. For example, three nodes where
     * one gives null produce two locations. isIgnored then reports true when any of them matches
     * an ignore pattern.
     */
    protected Collection<Location> toLocations() {
        Collection<Location> c = new ArrayList<Location>();
        for (ModelNode node : nodes) {
            Location location = node.toLocation();
            if (location != null)
                c.add(location);
        }
        return c;
    }
}
