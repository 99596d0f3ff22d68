/*
 * Applies each property change's new value as the level of Main's logger; that value must be a
 * Level, or the cast throws.
 */
package com.xk72.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

final class LoggingLevelListener implements PropertyChangeListener {

    LoggingLevelListener(Main mainApp) {
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        Main.LOG.setLevel((Level) propertyChangeEvent.getNewValue());
    }

}
