package com.xk72.charles.gui.lib;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action with a name, an optional icon and a short description (the tool tip).
 */
public abstract class CharlesAction extends AbstractAction {
	/**
	 * Uses no icon; the short description becomes the tool tip through SHORT_DESCRIPTION.
	 */
	public CharlesAction(String name, String shortDescription) {
		this(name, null, shortDescription);
	}

	public CharlesAction(String name, Icon icon, String shortDescription) {
		super(name, icon);
		putValue(Action.SHORT_DESCRIPTION, shortDescription);
	}
}
