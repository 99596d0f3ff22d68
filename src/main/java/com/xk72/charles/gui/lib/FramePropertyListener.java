/*
 * Forwards frame property changes to the owning TabbedDesktopPane. A closed property turning true
 * removes the source frame, and a selected property turning true selects it. False values and
 * other property names are ignored, and the event source must be a ClosableComponent.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FramePropertyListener implements PropertyChangeListener
{
    private TabbedDesktopPane desktop;

    FramePropertyListener(TabbedDesktopPane desktop)
    {
        this.desktop = desktop;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pce)
    {
        if (pce.getPropertyName().equals("closed"))
        {
            if ((Boolean) pce.getNewValue())
            {
                desktop.removeFrame((ClosableComponent) pce.getSource());
            }
        }
        else if (pce.getPropertyName().equals("selected"))
        {
            if ((Boolean) pce.getNewValue())
            {
                desktop.selectFrame((ClosableComponent) pce.getSource());
            }
        }
    }
}
