/*
 * Deletes the preset selected in the throttle form's combo box from the owning panel's custom list
 * and from the combo box. It then updates the form's selection and saves the remaining custom
 * presets.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RemoveThrottlePresetAction extends AbstractAction {
    final ThrottleSettingsPanel panel;
    final ThrottleConfigurationPanel form;

    RemoveThrottlePresetAction(ThrottleConfigurationPanel form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Object value = form.presetComboBox.getSelectedItem();
        // Items that are not presets, and permanent built-in presets, leave everything unchanged,
        // so only custom presets can be deleted.
        if (!(value instanceof ThrottlingConfiguration.ThrottlePreset) || value instanceof ThrottlingConfiguration.PermanentThrottlePreset) {
            return;
        }

        form.ownerPanel.customPresets.remove(value);
        ThrottleSettingsPanel.removePresetFromComboBox(form.ownerPanel, value);
        form.syncPresetSelection();
        ThrottleSettingsPanel.persistCustomPresets(form.ownerPanel);
    }
}
