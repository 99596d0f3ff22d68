/*
 * Base settings panel for tools that are only switched on or off. It shows an optional wrapped
 * blurb above a type-1 mode panel, maps the enable box to and from the configuration's
 * tool-enabled flag, and leaves the other fields to the subclass hooks populate and
 * importConfiguration.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

public abstract class EnabledToolSettingsPanel<T extends EnabledToolConfiguration> extends AbstractImportExportSettingsPanel<T> {
    private final String blurb;
    protected final ModePanel pMode;

    public EnabledToolSettingsPanel(String title) {
        this(title, null);
    }

    public EnabledToolSettingsPanel(String title, String blurb) {
        super(title);
        this.blurb = blurb;
        // Type 1 lays out only the enable checkbox, without the selected-locations box.
        pMode = new ModePanel(getTitle(), 1);
        if (this.blurb != null) {
            add(LayoutFactory.wrappedText(this.blurb));
        }
        add(pMode.getPanel());
    }

    protected void getPanelConfiguration(T c) {
        c.setToolEnabled(pMode.isEnabled());
        populate(c);
    }

    protected abstract void populate(T c);

    protected void setPanelConfiguration(T c) {
        // setEnabled always fires the mode panel's change event, so bound components update before
        // the subclass imports its own fields.
        pMode.setEnabled(c.isToolEnabled());
        importConfiguration(c);
    }

    protected abstract void importConfiguration(T c);
}
