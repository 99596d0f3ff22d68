package com.xk72.charles.gui.lib;

import javax.swing.JMenu;

/**
 * A menu whose items are switched to those of the selected frame; reset puts back the default
 * items.
 */
public abstract class SwitchingMenu extends JMenu {
	public SwitchingMenu(String label) {
		super(label);
	}

	/**
	 * Subclasses define the default items; this class holds none.
	 */
	public abstract void reset();
}
