/*
 * Runs when a new mapping has been edited. It appends the mapping to the list, turns the map tool
 * on if it was off, reapplies the configuration through the tool and saves it.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ValueCallback;

import java.util.List;

final class MapMappingAddCallback implements ValueCallback {

    private MapTool.MapConfiguration configuration;
    private List mappings;
    private MapTool tool;

    MapMappingAddCallback(final MapTool tool, final List mappings, final MapTool.MapConfiguration configuration) {
        this.tool = tool;
        this.mappings = mappings;
        this.configuration = configuration;
    }

    @Override
    public void accept(final Object object) {
        // The value must be a MapMapping; anything else fails with ClassCastException before the
        // list changes.
        final MapTool.MapConfiguration.MapMapping mapping = (MapTool.MapConfiguration.MapMapping) object;
        mappings.add(mapping);
        if (!configuration.isToolEnabled()) configuration.setToolEnabled(true);
        tool.update();
        tool.context.saveConfig();
    }

}
