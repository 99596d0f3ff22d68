/*
 * Starts a ValidatorSessionFrameTask for the selected nodes with its default settings and without
 * enabling resend. RepeatAndValidateAction starts the same task with resend turned on.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidatorSessionFrameTask;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ValidateAction extends AbstractAction {
    /**
     * May be null, and then actionPerformed does nothing; the single-node constructor wraps its
     * node in a one-element array.
     */
    private final ModelNode[] nodes;

//---------------------------------------------------------------------
    public ValidateAction(ModelNode[] nodes) {
        super("Validate");
        this.nodes = nodes;
    }

//---------------------------------------------------------------------
    public ValidateAction(ModelNode node) {
        this(new ModelNode[] {node});
    }

//---------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        if (nodes != null) {
            new ValidatorSessionFrameTask(nodes).start();
        }
    }
}
