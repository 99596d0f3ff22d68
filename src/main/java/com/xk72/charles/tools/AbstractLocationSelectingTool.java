/*
 * Adds host selection to a filter tool: a SelectedHostsToolConfiguration holds location patterns.
 * In selected-hosts mode, an empty pattern set keeps the filter uninstalled. The constructor
 * attaches one listener both to the configuration's "locations" property and to this tool's entry
 * in the global tool configuration. selectLocation and deselectLocation change the set, and they
 * update and save only when the set actually changed. Subclass filters call
 * matchesSelectedLocations per proxy event to decide whether to act.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.app.proxy.ProxyEvent;

public abstract class AbstractLocationSelectingTool extends AbstractFilterTool implements LocationSelectingTool
{
    public AbstractLocationSelectingTool(String name)
    {
        super(name);

        // A single listener serves both registrations below, so location edits and changes to the
        // tool's global entry are handled the same way.
        ToolConfigListener listener = new ToolConfigListener(this);

        SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration)getConfiguration();
        config.addPropertyChangeListener("locations", listener);

        CharlesContext.getInstance().getConfiguration().getToolConfiguration().addPropertyChangeListener(getName(), listener);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() { return SelectedHostsToolConfiguration.class; }

    @Override
    protected boolean isConfigEnabled(EnabledToolConfiguration config)
    {
        if (!super.isConfigEnabled(config))
            return false;

        SelectedHostsToolConfiguration config1 = (SelectedHostsToolConfiguration)config;

        // Once the stored flag is on, the tool is treated as enabled unless selected-hosts mode is
        // on with no locations; for example, mode on with zero locations gives false, so update
        // removes or never installs the filter.
        return !config1.isToolEnabled() || !config1.isUseSelectedLocations() || config1.getLocations().hasLocations();
    }

    @Override
    public boolean selectLocation(Location location)
    {
        SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration)getConfiguration();
        // The configuration reports whether the set changed, so selecting an already selected
        // location returns false and skips the update and save.
        if (config.selectLocation(location))
        {
            update();
            context.saveConfig();
            return true;
        }
        return false;
    }

    @Override
    public boolean deselectLocation(Location location)
    {
        SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration)getConfiguration();
        if (config.deselectLocation(location))
        {
            update();
            context.saveConfig();
            return true;
        }
        return false;
    }

    @Override
    public boolean isSelectedLocation(Location location)
    {
        SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration)getConfiguration();
        // A location counts as selected when the stored patterns match it, not only when it was
        // added exactly.
        return LocationMatcher.matches(location, config.getLocations().getLocationPatterns());
    }

    protected final boolean matchesSelectedLocations(ProxyEvent event)
    {
        SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration)getConfiguration();
        // If the tool is disabled or not limited to selected hosts, every event passes; only
        // selected-hosts mode filters by location.
        if (!config.isToolEnabled() || !config.isUseSelectedLocations())
            return true;

        return LocationMatcher.matches(event.toLocation(), config.getLocations().getLocationPatterns());
    }
}
