/*
 * Builds a short popup for several selected validator nodes: a repeat-and-validate action over all
 * of them, then the reorder items. It is constructed with no focus manager and no find dialog.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

public class ValidatorMultipleNodePopupMenu extends AbstractModelNodePopupMenu {

    public ValidatorMultipleNodePopupMenu(ModelNode[] nodes, NavigatorView<?> navigator) {
        super(nodes, navigator, null, null);
    }

    protected Location toLocation() {
        // Throws on every call, since this menu works on a group of nodes rather than one
        // location.
        throw new UnsupportedOperationException();
    }

    protected void prepare(MouseEvent event) {
        add(new RepeatAndValidateAction(nodes));
        addSeparator();
        addReorder();
    }
}
