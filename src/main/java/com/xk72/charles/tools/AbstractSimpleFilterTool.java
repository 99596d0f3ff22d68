/*
 * Supplies a ready-made settings panel for location-selecting filter tools, so subclasses only
 * provide the filter, a blurb and help text. Each getSettingsPanel call builds a new panel that
 * reads the tool's live configuration. The panel routes configuration changes back to the tool's
 * update, so its filter is installed, refreshed or removed to match.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

public abstract class AbstractSimpleFilterTool extends AbstractLocationSelectingTool
{
    public AbstractSimpleFilterTool(String name)
    { super(name); }

    @Override
    public SettingsPanel getSettingsPanel()
    { return new MySettingsPanel(getName(), getBlurb()); }

    @Override
    public boolean hasSettingsPanel()
    { return true; }

    protected abstract String getBlurb();

    protected abstract String getHelp();

    /**
     * Inner class so it can reach the owning tool's configuration, update and help text.
     */
    class MySettingsPanel extends SelectedHostsToolSettingsPanel<SelectedHostsToolConfiguration>
    {
        public MySettingsPanel(String title, String description)
        {
            super(title, description);
            init();
        }

        @Override
        protected SelectedHostsToolConfiguration getConfiguration()
        { return (SelectedHostsToolConfiguration)AbstractSimpleFilterTool.this.getConfiguration(); }

        @Override
        protected SelectedHostsToolConfiguration newConfiguration()
        { return new SelectedHostsToolConfiguration(); }

        @Override
        protected void afterModePanel() { }

        @Override
        protected void configurationUpdated()
        { AbstractSimpleFilterTool.this.update(); }

        @Override
        public String getHelp()
        { return AbstractSimpleFilterTool.this.getHelp(); }
    }
}
