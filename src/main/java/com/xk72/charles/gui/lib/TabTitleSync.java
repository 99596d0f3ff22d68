/*
 * A ContainerListener on the tabbed pane: when a ClosableComponent is added, its current title is
 * copied to its tab and a shared title listener is attached, and on removal the listener is
 * detached. setTabTitle finds the tab by the component's getComponent() and does nothing when it
 * is absent.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

/**
 * Keeps each tab's title in step with the title of the ClosableComponent it shows.
 */
final class TabTitleSync implements ContainerListener {
	private final TabbedDesktopPane desktop;
	private final JTabbedPane tabbedPane;
	private final PropertyChangeListener titleListener = new TitleChangeListener(this);

	TabTitleSync(TabbedDesktopPane desktop, JTabbedPane tabbedPane) {
		this.desktop = desktop;
		this.tabbedPane = tabbedPane;
	}

	@Override
	public void componentAdded(ContainerEvent e) {
		Component child = e.getChild();
		if (child instanceof ClosableComponent) {
			ClosableComponent c = (ClosableComponent) child;
			setTabTitle(c, c.getTitle());
			// Removing before adding keeps a component that is added again from getting the
			// listener twice.
			c.removePropertyChangeListener(titleListener);
			c.addPropertyChangeListener(titleListener);
		}
	}

	@Override
	public void componentRemoved(ContainerEvent e) {
		if (e.getChild() instanceof ClosableComponent) {
			((ClosableComponent) e.getChild()).removePropertyChangeListener(titleListener);
		}
	}

	void setTabTitle(ClosableComponent c, String title) {
		int index = tabbedPane.indexOfComponent(c.getComponent());
		if (index >= 0) {
			tabbedPane.setTitleAt(index, title);
		}
	}
}
