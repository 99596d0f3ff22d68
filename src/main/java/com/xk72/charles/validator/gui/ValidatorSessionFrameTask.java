/*
 * Runs validation over the given model nodes while showing a session frame. The frame is created
 * and added to the main window before validation starts, its name is refreshed after each
 * transaction, and closing it stops the run.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.AbstractValidator;

public final class ValidatorSessionFrameTask extends AbstractValidator {

    private ValidatorSessionFrame frame;

    public ValidatorSessionFrameTask(ModelNode[] nodes) {
        super(nodes);
    }

    @Override
    protected final void beforeValidation() {
        frame = new ValidatorSessionFrame(session);
        CharlesFrame.getInstance().addFrame(frame);
    }

    @Override
    protected final void onFinished() {

    }

    @Override
    protected final boolean shouldContinue() {
        // Depends on beforeValidation having set frame first.
        return !frame.isClosed();
    }

    @Override
    protected final void onTransactionDone() {
        frame.updateName();
    }
}
