/*
 * Registers a tool named "AdvancedRepeat" whose only behavior is the main frame's
 * advancedRepeatAction, looked up from the frame on each getAction call.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class AdvancedRepeatTool extends ActionOnlyCharlesTool {
	public AdvancedRepeatTool() {
		super("AdvancedRepeat");
	}

	@Override
	public Action getAction() {
		return CharlesFrame.getInstance().getActionSwitchboard().advancedRepeatAction;
	}
}
