/*
 * Mirrors a boolean property change onto the label's enabled state; the new value must be a
 * non-null Boolean.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class LabelEnabledListener implements PropertyChangeListener
{
    private EnableAwareJLabel l;

    LabelEnabledListener(EnableAwareJLabel l)
    {
        this.l = l;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pce)
    {
        l.setEnabled((Boolean) pce.getNewValue());
    }
}
