/*
 * Keeps one component's enabled state in step with a mode panel, recomputing it from the panel's
 * checkboxes on every change event the panel fires.
 */
package com.xk72.charles.tools.gui;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ComponentEnabler implements ChangeListener {
    private boolean selectedOnly;
    private Component component;
    private ModePanel modePanel;

    ComponentEnabler(final ModePanel modePanel1, final Component component1, final boolean selectedOnly1) {
        super();
        modePanel = modePanel1;
        component = component1;
        selectedOnly = selectedOnly1;
        return;
    }
    public final void stateChanged(final ChangeEvent e) {
        // Example: selectedOnly true, mode 2, enable box ticked, selected-only box clear gives
        // true && (false || false || false) = false, so the component is disabled; in mode 1 only
        // the enable box decides.
        component.setEnabled(modePanel.isEnabled() && (!selectedOnly || modePanel.mode != 2 || modePanel.isSelectedOnly()));
        return;
    }
}
