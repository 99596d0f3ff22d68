package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

/**
 * A settings panel whose values can be exported to and imported from an XML file of their own.
 */
public interface ImportExportPanel<T extends Configuration> {

    /**
     * A new configuration holding the values shown in the panel.
     */
    T getExportConfiguration();

    /**
     * Shows the imported values in the panel; they are stored when the panel is saved.
     */
    void setImportedConfiguration(T configuration);
}
