/*
 * When a throttle preset is selected, copies its settings into the configuration panel. The
 * panel's buttons are refreshed after every item event.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ThrottlePresetItemListener implements ItemListener {

    private ThrottleSettingsPanel throttlePanel;
    private ThrottleConfigurationPanel chooserFactory;

    ThrottlePresetItemListener(ThrottleConfigurationPanel chooserFactory, ThrottleSettingsPanel throttleSettingsPanel) {
        this.chooserFactory = chooserFactory;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        Object preset;
        // Skips deselect events, events that arrive while the panel's updating flag is set, and
        // items that are not presets. The flag keeps selections made while the panel updates
        // itself from feeding back into setSettings.
        if (event.getStateChange() == ItemEvent.SELECTED && !this.chooserFactory.updating && (preset = event.getItem()) instanceof ThrottlePreset) {
            this.chooserFactory.setSettings((ThrottleSetting)(ThrottlePreset) preset);
        }
        // Runs after every event, including the skipped ones.
        this.chooserFactory.updateButtons();
    }
}
