package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

/**
 * A settings panel that edits one configuration: it shows the stored configuration when the
 * dialog opens, writes the panel back into it on save and then lets the program apply it.
 */
public abstract class AbstractImportExportSettingsPanel<T extends Configuration> extends SettingsPanel implements ImportExportPanel<T> {

    public AbstractImportExportSettingsPanel(final String title) {
        super(title);
    }

    /**
     * The stored configuration this panel edits.
     */
    protected abstract T getConfiguration();

    /**
     * A fresh configuration for export, so exporting never changes the stored one.
     */
    protected abstract T newConfiguration();

    /**
     * Writes the values shown in the panel into the configuration.
     */
    protected abstract void getPanelConfiguration(T configuration);

    /**
     * Shows the configuration's values in the panel.
     */
    protected abstract void setPanelConfiguration(T configuration);

    /**
     * Called after the stored configuration was changed by save.
     */
    protected abstract void configurationUpdated();

    @Override
    protected void init() {
        super.init();
        // Runs after super.init, so these values are set last.
        setPanelConfiguration(getConfiguration());
    }

    @Override
    public boolean save() {
        // Writes into the stored configuration in place, and then notifies.
        getPanelConfiguration(getConfiguration());
        configurationUpdated();
        // Always reports success.
        return true;
    }

    @Override
    public T getExportConfiguration() {
        final T configuration = newConfiguration();
        getPanelConfiguration(configuration);
        return configuration;
    }

    @Override
    public void setImportedConfiguration(final T configuration) {
        // Import only fills the panel. The stored configuration changes on the next save.
        setPanelConfiguration(configuration);
    }
}
