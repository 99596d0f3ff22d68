/*
 * Listens for a property change and writes the new value, truncated to an int, under the fixed
 * property name into the global user interface configuration. The new value must be a Number, or
 * the cast fails.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

// Stores the changed value as an int property of the user interface configuration
final class IntPropertySaver implements PropertyChangeListener
{
    private String propertyName;
    private MemoryJSplitPane splitPane;

    IntPropertySaver(MemoryJSplitPane splitPane, String propertyName)
    {
        this.propertyName = propertyName;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pce)
    {
        CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration()
                .setIntProperty(propertyName, ((Number) pce.getNewValue()).intValue());
    }
}
