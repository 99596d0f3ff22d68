/*
 * Runs when an existing mapping has been edited. It replaces the mapping at a stored index with
 * the edited value, enables the map tool if needed, reapplies the configuration and saves it.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ValueCallback;

import java.util.List;

final class MapMappingSetCallback implements ValueCallback {

    private MapTool.MapConfiguration configuration;
    private List mappings;
    private MapTool tool;
    private int index;

    MapMappingSetCallback(final MapTool tool, final List mappings, final int index, final MapTool.MapConfiguration configuration) {
        this.tool = tool;
        this.mappings = mappings;
        this.index = index;
        this.configuration = configuration;
    }

    @Override
    public void accept(final Object object) {
        final MapTool.MapConfiguration.MapMapping item = (MapTool.MapConfiguration.MapMapping) object;
        // The index is fixed at construction, so the list must still hold the same entry at that
        // position when the callback runs.
        mappings.set(index, item);

        if (!configuration.isToolEnabled()) configuration.setToolEnabled(true);
        tool.update();
        tool.context.saveConfig();
    }
}
