package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.net.LocationPatternComparator;
import com.xk72.util.ListUtils;

import java.util.Collections;
import java.util.List;

/**
 * Page listing the hosts to leave out of recording, stored in the configuration as ignore hosts.
 */
class RecordingSettingsPanel$ExcludePanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    private final LocationsTableHelper excludeTable;

    final RecordingSettingsPanel settingsPanel;

    public RecordingSettingsPanel$ExcludePanel(RecordingSettingsPanel settingsPanel) {
        super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.name"));
        this.settingsPanel = settingsPanel;

        setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.help"));

        excludeTable = new LocationsTableHelper();
        excludeTable.setBlurb(ctx.getBundle().getString("settings.recording.exclude.blurb"));
        excludeTable.setOwner(this);
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration config) {
        // Every current table row is written back as a new pattern configuration, so rows removed
        // from the table are dropped.
        config.setIgnoreHosts(new LocationPatternConfiguration(excludeTable.getModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration config) {
        // The list is copied before sorting, so the stored pattern order is left as it was; only
        // the table shows the sorted order.
        List excludeHosts = ListUtils.copyList(config.getIgnoreHosts().getLocationPatterns());
        Collections.sort(excludeHosts, new LocationPatternComparator());
        excludeTable.getModel().setRows(excludeHosts);
    }
}
