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
 * Page listing the hosts to record, stored in the configuration as record hosts.
 */
class RecordingSettingsPanel$IncludePanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    private final LocationsTableHelper includeTable;

    final RecordingSettingsPanel settingsPanel;

    public RecordingSettingsPanel$IncludePanel(RecordingSettingsPanel settingsPanel) {
        super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.recording.include.name"));
        this.settingsPanel = settingsPanel;

        setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.include.help"));

        includeTable = new LocationsTableHelper();
        includeTable.setBlurb(ctx.getBundle().getString("settings.recording.include.blurb"));
        includeTable.setOwner(this);
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration config) {
        // All table rows are written out as they stand, so an empty table gives an empty
        // record-hosts configuration.
        List includeHosts = includeTable.getModel().getRows();
        config.setRecordHosts(new LocationPatternConfiguration(includeHosts));
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration config) {
        // A copy is sorted for display, so the order stored in the configuration is left
        // unchanged.
        List recordHosts = ListUtils.copyList(config.getRecordHosts().getLocationPatterns());
        Collections.sort(recordHosts, new LocationPatternComparator());
        includeTable.getModel().setRows(recordHosts);
    }
}
