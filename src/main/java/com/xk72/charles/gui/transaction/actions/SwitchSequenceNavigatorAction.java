/*
 * Action labelled "Show in Sequence" that reports the command "Sequence" through actionCommand().
 * All switching behaviour is inherited from AbstractSwitchNavigatorAction, and the two
 * constructors accept either a single node or an array.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.model.ModelNode;

public class SwitchSequenceNavigatorAction extends AbstractSwitchNavigatorAction {
    /**
     * The value actionCommand() hands to the superclass; this class never reassigns it.
     */
    private static String ACTION_COMMAND = "Sequence";

//---------------------------------------------------------------------
    public SwitchSequenceNavigatorAction(ModelNode node, NavigatorView<?> navigatorView) {
        super("Show in Sequence", node, navigatorView);
    }

//---------------------------------------------------------------------
    public SwitchSequenceNavigatorAction(ModelNode[] nodes, NavigatorView<?> navigatorView) {
        super("Show in Sequence", nodes, navigatorView);
    }

//---------------------------------------------------------------------
    @Override
    protected String actionCommand() {
        return ACTION_COMMAND;
    }
}
