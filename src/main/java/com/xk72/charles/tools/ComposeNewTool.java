/*
 * Menu entry that hands off to the main frame's shared compose-new action, bound to Shift plus the
 * platform's menu shortcut key and M.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeNewTool extends ActionOnlyCharlesTool {

  public ComposeNewTool() {
    super("Compose New\u2026");
  }

  @Override
  public Action getAction() {
    return CharlesFrame.getInstance().getActionSwitchboard().composeNewAction;
  }

	@Override
  public KeyStroke getAccelerator() {
    // The menu shortcut mask is Command on macOS and Control elsewhere. Adding Shift separates
    // this binding from ComposeTool's binding on the same M key.
    return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK);
	}

}
