package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.ClosableComponent;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;

/**
 * Menu item action that selects its window and keeps its label equal to the window title.
 */
class AbstractWindowMenu$WindowItemAction extends AbstractAction implements PropertyChangeListener {
    private final ClosableComponent frame;
    final AbstractWindowMenu menu;

    public AbstractWindowMenu$WindowItemAction(AbstractWindowMenu menu, ClosableComponent frame) {
        this.menu = menu;
        this.frame = frame;
        // Listens for title changes so the label follows renames.
        frame.addPropertyChangeListener(this);
        putValue("Name", frame.getTitle());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // A vetoed selection is dropped silently and leaves the current selection unchanged.
            frame.setSelected(true);
        } catch (PropertyVetoException ex) {
            // Selection vetoed; ignored.
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("title")) {
            // "Name" is the Action.NAME key, so this relabels the menu item.
            putValue("Name", evt.getNewValue());
        }
    }
}
