/*
 * Keeps a menu of open windows in step with a container: each ClosableComponent added, other than
 * a FrameMarker, gets one item at the top, and removing it drops that item. Each item's action
 * selects its window when chosen and follows the window's title changes.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.frames.FrameMarker;
import com.xk72.charles.gui.lib.ClosableComponent;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import javax.swing.AbstractAction;
/**
 * A menu listing open windows.
 *
 */
public abstract class AbstractWindowMenu extends JMenu implements ContainerListener {
	/**
	 * Holds one item per component; the map lets removal find the item and turns a repeated add
	 * event into a no-op.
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
		if (e.getChild() instanceof ClosableComponent && !(e.getChild() instanceof FrameMarker)) {
			ClosableComponent component = (ClosableComponent) e.getChild();
			JMenuItem menuItem;
			if ((menuItem = menuItems.get(component)) == null) {
				menuItems.put(component, menuItem = new JMenuItem(new WindowItemAction(this, component)));
				// Index 0 puts the most recently added window first.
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
			// Components that never got an item, FrameMarkers among them, are absent from the map
			// and are skipped.
			if ((menuItem = menuItems.get(component)) != null) {
				remove(menuItem);
				menuItems.remove(component);
			}
		}
	}

    static class WindowItemAction extends AbstractAction implements PropertyChangeListener {
        private final ClosableComponent frame;
        final AbstractWindowMenu menu;

        public WindowItemAction(AbstractWindowMenu menu, ClosableComponent frame) {
            this.menu = menu;
            this.frame = frame;
            // Listening from construction lets the item label track later title changes.
            frame.addPropertyChangeListener(this);
            putValue("Name", frame.getTitle());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // A vetoed selection leaves the menu choice without effect.
                frame.setSelected(true);
            } catch (PropertyVetoException ex) {
                // Selection vetoed; ignored.
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("title")) {
                putValue("Name", evt.getNewValue());
            }
        }
    }
}
