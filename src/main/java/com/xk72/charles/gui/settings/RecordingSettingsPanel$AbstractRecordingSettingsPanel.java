package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;

/**
 * Base class for the recording pages. Export and import always cover all three sibling pages, so
 * one RecordingConfiguration carries limits, exclude and include hosts together.
 */
abstract class RecordingSettingsPanel$AbstractRecordingSettingsPanel extends AbstractImportExportSettingsPanel<RecordingConfiguration> {
    final RecordingSettingsPanel settingsPanel;

    public RecordingSettingsPanel$AbstractRecordingSettingsPanel(RecordingSettingsPanel settingsPanel, String title) {
        super(title);
        this.settingsPanel = settingsPanel;
    }

    @Override
    public RecordingConfiguration getExportConfiguration() {
        // Starts from a fresh configuration rather than the live one, and each page fills in only
        // its own part.
        RecordingConfiguration config = newConfiguration();
        settingsPanel.limitsPanel.getPanelConfiguration(config);
        settingsPanel.excludePanel.getPanelConfiguration(config);
        settingsPanel.includePanel.getPanelConfiguration(config);
        return config;
    }

    @Override
    public void setImportedConfiguration(RecordingConfiguration config) {
        settingsPanel.limitsPanel.setPanelConfiguration(config);
        settingsPanel.excludePanel.setPanelConfiguration(config);
        settingsPanel.includePanel.setPanelConfiguration(config);
    }

    @Override
    protected RecordingConfiguration getConfiguration() {
        return ctx.getConfiguration().getRecordingConfiguration();
    }

    @Override
    protected RecordingConfiguration newConfiguration() {
        return new RecordingConfiguration();
    }

    @Override
    protected void configurationUpdated() {

    }
}
