package com.xk72.charles.validator;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

/**
 * A tool with no panel of its own; it only exposes the frame's shared validator action.
 */
public class ValidatorTool extends ActionOnlyCharlesTool {
    public ValidatorTool() {
        super("Validator");
    }

    /**
     * Gets the Action attribute of the ValidatorTool object
     *
     * @return The Action value
     */
    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().validateAction;
    }
}
