/*
 * On every change event, reads the panel's current value and hands it to the callback. A
 * Toggleable value is switched on first, so the callback receives it enabled.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.Toggleable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SettingsValueChangeListener implements ChangeListener
{
    private ValueCallback handler;
    private AbstractSettingsFormPanel panel;

    SettingsValueChangeListener(final AbstractSettingsFormPanel panel,
        final ValueCallback handler)
    {
        this.panel = panel;
        this.handler = handler;
    }

    @Override
    public final void stateChanged(ChangeEvent e)
    {
        final Object value = panel.getValue();

        // A null value fails instanceof and is passed to the handler unchanged.
        if (value instanceof Toggleable)
        {
            ((Toggleable)value).setEnabled(true);
        }

        this.handler.accept(value);
    }
}
