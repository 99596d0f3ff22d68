/*
 * Configuration listener tied to a session frame: whenever it is notified of a property change, it
 * asks that frame to update its orientation.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.lib.WeakConfigListener;

import java.beans.PropertyChangeEvent;

/**
 * A user interface orientation listener
 */
final class OrientationPropertyHandler extends WeakConfigListener<AbstractSessionFrame> {

    OrientationPropertyHandler(UserInterfaceConfiguration userInterfaceConfiguration, AbstractSessionFrame frame) {
        super(userInterfaceConfiguration, frame);
    }

    private static void updateOrientation(AbstractSessionFrame frame) {
        frame.updateOrientation();
    }

    @Override
    public final void onPropertyChanged(AbstractSessionFrame frame, PropertyChangeEvent propertyChangeEvent) {
        updateOrientation(frame);
    }

}
