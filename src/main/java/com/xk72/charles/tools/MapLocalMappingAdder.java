/*
 * Callback that takes a map-local mapping, adds it to the shared mapping list and turns the tool
 * on if it was off. It then refreshes the tool and saves the configuration, so the new mapping
 * takes effect and is kept.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ValueCallback;

import java.util.List;

final class MapLocalMappingAdder implements ValueCallback
{
    private MapLocalTool tool;
    private List mappings;
    private MapLocalTool.MapLocalConfiguration configuration;

    MapLocalMappingAdder(MapLocalTool tool, List mappings, MapLocalTool.MapLocalConfiguration configuration)
    {
        this.tool = tool;
        this.mappings = mappings;
		this.configuration = configuration;
    }

	private void addMapping(MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping) {
		mappings.add(mapping);
		if (!configuration.isToolEnabled()) {
			configuration.setToolEnabled(true);
		}

		tool.update();
		tool.context.saveConfig();
	}

    public final void accept(Object object)
    {
        // The cast throws ClassCastException if the value passed is not a MapLocalMapping.
        addMapping((MapLocalTool.MapLocalConfiguration.MapLocalMapping) object);
    }
}
