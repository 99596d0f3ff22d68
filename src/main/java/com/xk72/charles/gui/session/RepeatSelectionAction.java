/*
 * Action that, when fired, takes the nodes selected in the frame's active navigator and passes
 * them, with the same event, to a newly built RepeatAction.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RepeatSelectionAction extends AbstractAction {

    final AbstractSessionFrame frame;

    RepeatSelectionAction(AbstractSessionFrame frame, String title) {
        super(title);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        final NavigatorView navigatorView = frame.activeNavigator();
        // The selection is read when the action fires, and a null selection is passed on
        // unchanged.
        ModelNode[] selectedNodes = (ModelNode[])navigatorView.getSelectedNodes();

        final RepeatAction action = new RepeatAction(selectedNodes);
        action.actionPerformed(e);
    }
}
