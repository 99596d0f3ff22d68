/*
 * Runs validation on the selected model nodes, resending their requests first. It builds a
 * ValidatorSessionFrameTask with resend turned on and starts it.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidatorSessionFrameTask;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RepeatAndValidateAction extends AbstractAction {
    /**
     * May be null, and then actionPerformed does nothing; the single-node constructor wraps its
     * node in a one-element array.
     */
    private final ModelNode[] nodes;

//---------------------------------------------------------------------
    public RepeatAndValidateAction(ModelNode[] nodes) {
        super("Repeat & Validate");
        this.nodes = nodes;
    }

//---------------------------------------------------------------------
    public RepeatAndValidateAction(ModelNode node) {
        this(new ModelNode[] {node});
    }

//---------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        if (nodes != null) {
            ValidatorSessionFrameTask task = new ValidatorSessionFrameTask(nodes);

            // Resend must be switched on before start(); ValidateAction starts the same task
            // without this call.
            task.setResend(true);
            task.start();
        }
    }
}
