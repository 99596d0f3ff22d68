/*
 * Menu entry that hands off to the main frame's shared compose action, bound to the platform's
 * menu shortcut key and M.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeTool extends ActionOnlyCharlesTool {

  public ComposeTool() {
    super("Compose");
  }

  @Override
  public Action getAction() {
    return CharlesFrame.getInstance().getActionSwitchboard().composeAction;
  }

	@Override
  public KeyStroke getAccelerator() {
    // The same key as ComposeNewTool, but without Shift.
    return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	}

}
