/*
 * Registers a tool named "Repeat" that exposes the main frame's repeatAction and binds it to the
 * platform menu shortcut key plus Shift plus R.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class RepeatTool extends ActionOnlyCharlesTool {
	public RepeatTool() {
		super("Repeat");
	}

	@Override
	public Action getAction() {
		return CharlesFrame.getInstance().getActionSwitchboard().repeatAction;
	}

	@Override
	public KeyStroke getAccelerator() {
		// getMenuShortcutKeyMask is Ctrl on Windows and Linux and Command on macOS, giving
		// Ctrl+Shift+R or Cmd+Shift+R.
		return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK);
	}
}
