package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;

/**
 * Menu action that clears all sort keys, returning rows to model order.
 */
class MemoryJTableClosure4x1 extends AbstractAction {
	final HeaderMouseHandler handler;

	MemoryJTableClosure4x1(HeaderMouseHandler handler, String name) {
		super(name);
		this.handler = handler;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		handler.sorter.setSortKeys(Collections.emptyList());
	}
}
