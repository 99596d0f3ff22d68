package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class PanelEnableListener implements PropertyChangeListener
{
    private EnableAwareJPanel panel;
    
    PanelEnableListener(final EnableAwareJPanel panel)
    {
        this.panel = panel;
    }
    
    /**
     * Invoked when a bound property is changed.
     *
     * @param evt A PropertyChangeEvent object describing the event source and the property that has changed.
     */
    @Override
    public final void propertyChange(final PropertyChangeEvent evt)
    {
        // The new value must be a Boolean, since null throws when unboxed.
        boolean enabled = (Boolean)evt.getNewValue();
        
        // Only direct children change; components nested in child containers keep their own state.
        for (Component cmp : this.panel.getComponents())
        {
            cmp.setEnabled(enabled);
        }
    }
}
