package com.xk72.charles.gui.settings;

/**
 * Groups the three recording pages; each page gets this holder so that export and import can reach
 * its siblings.
 */
public final class RecordingSettingsPanel {
    final RecordingSettingsPanel$LimitsPanel limitsPanel;
    final RecordingSettingsPanel$ExcludePanel excludePanel;
    final RecordingSettingsPanel$IncludePanel includePanel;

    public RecordingSettingsPanel() {
        limitsPanel  = new RecordingSettingsPanel$LimitsPanel(this);
        excludePanel = new RecordingSettingsPanel$ExcludePanel(this);
        includePanel = new RecordingSettingsPanel$IncludePanel(this);
    }

    public final SettingsPanel[] getPanels() {
        // The dialog order is limits, include, exclude, which differs from the construction order.
        return new SettingsPanel[] { limitsPanel, includePanel, excludePanel };
    }
}
