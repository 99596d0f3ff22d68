/*
 * An action that clears every sort key on the handler's row sorter, so its rows are no longer
 * sorted.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;

class ResetSortAction extends AbstractAction {
	final HeaderMouseHandler handler;

	ResetSortAction(HeaderMouseHandler handler, String name) {
		super(name);
		this.handler = handler;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		handler.sorter.setSortKeys(Collections.emptyList());
	}
}
