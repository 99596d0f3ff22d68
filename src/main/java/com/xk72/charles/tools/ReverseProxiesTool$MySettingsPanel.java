package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.gui.ModePanel;
import com.renleto.util.ObjectUtils;

/**
 * Settings panel holding the tool's on/off mode and a table of proxies, with a row editor for each
 * entry.
 */
class ReverseProxiesTool$MySettingsPanel
        extends AbstractImportExportSettingsPanel<ReverseProxiesTool$ReverseProxiesConfiguration> {
    final ReverseProxiesTool owner;

    private final ModePanel pMode;
    private final ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel tableModel;

    public ReverseProxiesTool$MySettingsPanel(ReverseProxiesTool owner, String title) {
        super(title);

        this.owner = owner;

        setHelp(ctx.getBundle().getString("tools.ReverseProxies.help"));

        pMode = new ModePanel(getTitle(), 1);

        tableModel = new ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel(this);
        DialogPlacement dPlace = new DialogPlacement<>(new CheckColumnTableModel(tableModel), new SettingsDialogCloseListener(this, owner));
        dPlace.setRowHandler(new ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel(this, this));

        add(LayoutFactory.wrappedText(ctx.getBundle().getString("tools.ReverseProxies.blurb")));
        add(pMode.getPanel());
        dPlace.addTo(this);

        pMode.bindEnabledState(dPlace);
    }

    @Override
    protected ReverseProxiesTool$ReverseProxiesConfiguration getConfiguration() {
        // Reads the owner tool's current configuration, the same one the tool uses to start its
        // servers.
        return (ReverseProxiesTool$ReverseProxiesConfiguration) owner.getConfiguration();
    }

    @Override
    protected ReverseProxiesTool$ReverseProxiesConfiguration newConfiguration() {
        return new ReverseProxiesTool$ReverseProxiesConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ReverseProxiesTool$ReverseProxiesConfiguration config) {
        // The active flag comes from the mode panel and the proxy list from the table rows.
        config.setActive(pMode.isEnabled());
        config.setReverseProxies(tableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(ReverseProxiesTool$ReverseProxiesConfiguration config) {
        pMode.setEnabled(config.isActive());
        // The table is filled from the ObjectUtils.cloneList result rather than from the
        // configuration's own list object.
        tableModel.setRows(ObjectUtils.cloneList(config.getReverseProxies()));
    }

    @Override
    protected void configurationUpdated() {
        // Applying settings goes through the tool's update, which restarts or stops the servers to
        // match.
        owner.update();
    }
}
