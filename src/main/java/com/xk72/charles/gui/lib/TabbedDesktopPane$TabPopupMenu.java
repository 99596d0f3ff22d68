package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

class TabbedDesktopPane$TabPopupMenu extends JPopupMenu {
	final TabbedDesktopPane desktopPane;

	/**
	 * Each action is bound to the frame whose tab opened the menu; "Close Others" keeps that
	 * frame, "Close All" removes it too.
	 */
	public TabbedDesktopPane$TabPopupMenu(final TabbedDesktopPane pane, final ClosableComponent frame) {
		super();
		this.desktopPane = pane;

		add(new AbstractAction("Close") {
			public void actionPerformed(final ActionEvent e) {
				pane.removeFrame(frame);
			}
		});

		add(new AbstractAction("Close Others") {
			public void actionPerformed(final ActionEvent e) {
				pane.removeOtherFrames(frame);
			}
		});

		add(new AbstractAction("Close All") {
			public void actionPerformed(final ActionEvent e) {
				pane.removeAllFrames();
			}
		});
	}
}
