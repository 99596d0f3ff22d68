/*
 * Saves the split pane's divider position to the user interface configuration whenever it changes.
 * The key is horizontal or vertical, chosen from the pane's current orientation, so each
 * orientation keeps its own position.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

final class SplitDividerListener implements PropertyChangeListener {

    private UserInterfaceConfiguration configuration;

    private AbstractSessionFrame frame;

    SplitDividerListener(AbstractSessionFrame frame, UserInterfaceConfiguration configuration) {
        this.frame = frame;
        this.configuration = configuration;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if (frame.splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            // The event's new value must be a Number; its int value is what gets stored.
            configuration.setIntProperty("SessionFrame.splitPlane.dividerLocation.horizontal", ((Number)propertyChangeEvent.getNewValue()).intValue());
        } else {
            configuration.setIntProperty("SessionFrame.splitPlane.dividerLocation.vertical", ((Number)propertyChangeEvent.getNewValue()).intValue());
        }
    }

}
