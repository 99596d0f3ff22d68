/*
 * Turns the throttle form's current values into a new named custom preset. It reads the form into
 * a fresh preset, then asks the user for a name until one is valid or the dialog is cancelled.
 * Finally it adds the preset to the owning settings panel's list and combo box and saves it. Bad
 * form input stops the action before any prompt.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.renleto.util.Strings;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class AddThrottlePresetAction extends AbstractAction {
    final ThrottleSettingsPanel panel;
    final ThrottleConfigurationPanel form;

    AddThrottlePresetAction(ThrottleConfigurationPanel form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }


    @Override
    public void actionPerformed(final ActionEvent e) {
        ThrottlingConfiguration.ThrottlePreset preset;
        try {
            preset = new ThrottlingConfiguration.ThrottlePreset();
            // readSettings can fail with a field-tagged SettingsException or a raw
            // NumberFormatException; either way nothing has been added yet.
            form.readSettings(preset);
        }
        catch (SettingsException ex) {
            String title = form.ownerPanel.getTitle();
            // The field name becomes a prefix only when the exception carries one, giving for
            // example "<field>: <message>".
            String messagePrefix = ex.getField() != null ? ex.getField() + ": " : "";
            form.ownerPanel.ctx.error(title + " Error", messagePrefix + ex.getMessage());
            return;
        }
        catch (NumberFormatException ex) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        String name;
        // ask user to name new preset
        for (;;) {
            name = JOptionPane.showInputDialog(form.addButton, "Preset Name", "New Throttle Preset", JOptionPane.QUESTION_MESSAGE);
            // A null result means the dialog was cancelled, so the whole action is dropped.
            if (name == null) {
                return;
            } else if (Strings.isEmpty(name)) {
                form.ownerPanel.ctx.info("You must provide a non-empty preset name.");
            } else if (ThrottleSettingsPanel.isPresetNameTaken(form.ownerPanel, name.trim())) {
                form.ownerPanel.ctx.info("You must provide a unique preset name, '" + name.trim() + "' has already been used.");
            } else {
                break;
            }
        }

        preset.setName(name.trim());
        // The preset must be in customPresets before persistCustomPresets, because saving copies
        // that list into the configuration.
        form.ownerPanel.customPresets.add(preset);
        ThrottleSettingsPanel.addPresetToComboBox(form.ownerPanel, preset);
        form.syncPresetSelection();
        ThrottleSettingsPanel.persistCustomPresets(form.ownerPanel);
    }
}
