/*
 * Menu action that, when fired, reads the current selection from the frame's active navigator and
 * hands it, with the same event, to a newly built AdvancedRepeatAction.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AdvancedRepeatSelectionAction extends AbstractAction {

    final AbstractSessionFrame frame;

    AdvancedRepeatSelectionAction(AbstractSessionFrame frame, String title) {
        super(title);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The selection is read each time the action fires, not when it is constructed.
        final ModelNode[] selectedNodes = frame.activeNavigator().getSelectedNodes();
        final AdvancedRepeatAction action = new AdvancedRepeatAction(selectedNodes);
        action.actionPerformed(e);
    }
}
