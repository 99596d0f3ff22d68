/*
 * Enables or disables one component from two conditions, the caching panel's own enabled state and
 * a check box, and recomputes this on every change event it receives.
 */
package com.xk72.charles.gui.settings;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class CachingEnablementListener implements ChangeListener {
    private Component component;
    private JCheckBox box;
    private ProtobufSettingsPanel.CachingPanel cachingPanel;

    CachingEnablementListener(ProtobufSettingsPanel.CachingPanel cachingPanel, Component component, JCheckBox box) {
        this.cachingPanel = cachingPanel;
        this.component = component;
        this.box = box;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // Both must hold, so a disabled caching panel keeps the component disabled even while the
        // box is ticked.
        this.component.setEnabled(this.cachingPanel.isEnabled() && this.box.isSelected());
    }
}
