/*
 * Turns a settings-panel tool on and off by installing or removing a proxy filter, and a non-null
 * filter is what counts as active. activate stores the enabled flag in the configuration, calls
 * update, then saves the configuration. update compares that flag, through the overridable
 * isConfigEnabled, with whether a filter exists. On enable it creates the filter, registers it
 * with the proxy manager and fires the activated event. On disable it removes the filter and fires
 * the deactivated event.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

public abstract class AbstractFilterTool extends SettingsPanelTool
{
    private CharlesToolFilter filter;

    public AbstractFilterTool(String label)
    { super(label); }

    /**
     * Does nothing if already active; otherwise turns on selected-hosts mode when the
     * configuration supports it, and then enables the tool.
     */
    public void activatePreferSelectedHosts()
    {
        if (isActive())
            return;

        Configuration configuration = getConfiguration();
        if (configuration instanceof SelectedHostsToolConfiguration)
            ((SelectedHostsToolConfiguration)configuration).setUseSelectedLocations(true);
        activate(true);
    }

    @Override
    public boolean isSupportsActivate()
    { return true; }

    @Override
    public boolean isActivatable()
    { return true; }

    @Override
    public void activate(boolean activate)
    {
        EnabledToolConfiguration config = (EnabledToolConfiguration)getConfiguration();
        // When the flag already matches, the update and the configuration save are both skipped.
        if (config.isToolEnabled() != activate)
        {
            config.setToolEnabled(activate);
            update();
            context.saveConfig();
        }
    }

    /**
     * Subclasses override this to add conditions, so a tool can stay uninstalled even while its
     * stored flag is on.
     */
    protected boolean isConfigEnabled(EnabledToolConfiguration config)
    { return config.isToolEnabled(); }

    @Override
    public void update()
    {
        EnabledToolConfiguration config = (EnabledToolConfiguration)getConfiguration();

        if (isConfigEnabled(config))
        {
            if (!isActive())
            {
                // Used locations are passed to the proxy manager before the filter is added here,
                // and before it is removed below, on both transitions.
                if (config instanceof LocationUsingToolConfiguration)
                    context.getProxyManager().updateLocations(((LocationUsingToolConfiguration)config).getUsedLocations());

                filter = createFilter();
                context.getProxyManager().addFilter(filter);
                fireToolActivated();
            }

            // Runs on every update while enabled, not only the first, so configuration changes
            // reach a filter that is already installed.
            filter.update(config);
        }
        else if (isActive())
        {
            if (config instanceof LocationUsingToolConfiguration)
                context.getProxyManager().updateLocations(((LocationUsingToolConfiguration)config).getUsedLocations());

            context.getProxyManager().removeFilter(filter);
            // Clearing the field is what makes isActive return false and lets a later enable build
            // a fresh filter.
            filter = null;
            fireToolDeactivated();
        }
    }

    @Override
    public boolean isActive()
    { return filter != null; }

    protected abstract CharlesToolFilter createFilter();
}
