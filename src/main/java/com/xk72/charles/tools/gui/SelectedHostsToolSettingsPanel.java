/*
 * Base settings panel for tools that act either on all traffic or only on a list of selected
 * locations. It shows optional help text, then a mode-2 panel with both checkboxes, then whatever
 * the subclass adds in afterModePanel, then the locations table. The table's usability is bound to
 * the checkboxes. Loading copies the enabled flag, the selected-only flag and the location
 * patterns into the widgets. Saving reads them back.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.util.ListUtils;

public abstract class SelectedHostsToolSettingsPanel<T extends SelectedHostsToolConfiguration> extends AbstractImportExportSettingsPanel<T> {
    private LocationsTableHelper hostsTable;
    protected ModePanel pMode;
    private String help;

    public SelectedHostsToolSettingsPanel(String title) {
        // Builds none of the widgets; pMode and the table are created only by the two-argument
        // constructor.
        super(title);
    }

    public SelectedHostsToolSettingsPanel(String title, String help) {
        this(title);
        this.help = help;
        pMode = new ModePanel(getTitle(), 2);
        hostsTable = new LocationsTableHelper();
        // Bound before any configuration is loaded, so the table starts disabled until
        // setPanelConfiguration ticks the boxes.
        pMode.bindEnabledState(hostsTable);
        if (this.help != null) {
            add(LayoutFactory.wrappedText(this.help));
        }
        add(pMode.getPanel());
        afterModePanel();
        hostsTable.addTo(this);
    }

    protected abstract void afterModePanel();

    protected void getPanelConfiguration(T c) {
        c.setToolEnabled(pMode.isEnabled());
        c.setUseSelectedLocations(pMode.isSelectedOnly());
        // The table's current rows are wrapped in a new LocationPatternConfiguration rather than
        // written into the existing one.
        c.setLocations(new LocationPatternConfiguration(hostsTable.getModel().getRows()));
    }

    protected void setPanelConfiguration(T c) {
        pMode.setEnabled(c.isToolEnabled());
        pMode.setSelectedOnly(c.isUseSelectedLocations());
        hostsTable.getModel().setRows(ListUtils.copyList(c.getLocations().getLocationPatterns()));
    }
}
