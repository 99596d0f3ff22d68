/*
 * An action that clears the stored column layout of the handler's table, returning it to initial
 * positions and widths.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ResetColumnsAction extends AbstractAction {
	final HeaderMouseHandler handler;

	ResetColumnsAction(HeaderMouseHandler handler, String name) {
		super(name);
		this.handler = handler;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		handler.table.resetColumns();
	}
}
