package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.lib.TargetedPropertyChangeListener;

import java.beans.PropertyChangeEvent;

/**
 * A user interface orientation listener
 */
final class OrientationPropertyHandler extends TargetedPropertyChangeListener {

    /**
     * Calls updateOrientation on the frame whenever the user-interface configuration reports an
     * orientation property change.
     */
    OrientationPropertyHandler(UserInterfaceConfiguration userInterfaceConfiguration, AbstractSessionFrame frame) {
        super(userInterfaceConfiguration, frame);
    }

    private static void updateOrientation(AbstractSessionFrame frame) {
        frame.updateOrientation();
    }

    @Override
    public final void propertyChanged(Object source, PropertyChangeEvent propertyChangeEvent) {
        // The source is assumed to be the AbstractSessionFrame that was passed to the constructor
        // as the target.
        final AbstractSessionFrame frame = (AbstractSessionFrame)source;
        updateOrientation(frame);
    }

}
