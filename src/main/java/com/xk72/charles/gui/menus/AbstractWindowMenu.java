package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.frames.FrameMarker;
import com.xk72.charles.gui.lib.ClosableComponent;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu listing open windows.
 *
 */
public abstract class AbstractWindowMenu extends JMenu implements ContainerListener {
	/**
	 * One item per component. The map prevents duplicate items and lets removal find the item.
	 */
	private final HashMap<ClosableComponent, JMenuItem> menuItems = new HashMap<ClosableComponent, JMenuItem>();
	
	/**
	* Creates the menu.
	*/
	public AbstractWindowMenu (String title) {
		super(title);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ContainerListener#componentAdded(java.awt.event.ContainerEvent)
	 */
	@Override
	public synchronized void componentAdded(ContainerEvent e) {
		// FrameMarker children never get an item.
		if (e.getChild() instanceof ClosableComponent && !(e.getChild() instanceof FrameMarker)) {
			ClosableComponent component = (ClosableComponent) e.getChild();
			JMenuItem menuItem;
			if ((menuItem = menuItems.get(component)) == null) {
				menuItems.put(component, menuItem = new JMenuItem(new AbstractWindowMenu$WindowItemAction(this, component)));
				// Inserted at index 0, so the newest window is listed first.
				add(menuItem, 0);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ContainerListener#componentRemoved(java.awt.event.ContainerEvent)
	 */
	@Override
	public synchronized void componentRemoved(ContainerEvent e) {
		if (e.getChild() instanceof ClosableComponent) {
			ClosableComponent component = (ClosableComponent) e.getChild();
			JMenuItem menuItem;
			if ((menuItem = menuItems.get(component)) != null) {
				// FrameMarker children were never added, so their lookup misses and nothing is
				// removed.
				remove(menuItem);
				menuItems.remove(component);
			}
		}
	}
}
