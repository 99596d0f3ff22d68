/*
 * Action labelled "Show in Structure" that reports the command "Structure" through
 * actionCommand(). All switching behaviour is inherited from AbstractSwitchNavigatorAction, and
 * the two constructors accept either a single node or an array.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.model.ModelNode;

public class SwitchStructureNavigatorAction extends AbstractSwitchNavigatorAction {
    /**
     * The value actionCommand() hands to the superclass; this class never reassigns it.
     */
    private static String ACTION_COMMAND = "Structure";

//---------------------------------------------------------------------
    public SwitchStructureNavigatorAction(ModelNode node, NavigatorView<?> navigatorView) {
        super("Show in Structure", node, navigatorView);
    }

//---------------------------------------------------------------------
    public SwitchStructureNavigatorAction(ModelNode[] nodes, NavigatorView<?> navigatorView) {
        super("Show in Structure", nodes, navigatorView);
    }

//---------------------------------------------------------------------
    @Override
    protected String actionCommand() {
        return ACTION_COMMAND;
    }
}
