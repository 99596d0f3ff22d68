package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.TablePanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;

/**
 * Settings panel that lists the remote mappings in a table with an enable checkbox column.
 */
class MapTool$MySettingsPanel extends EnabledToolSettingsPanel<MapTool$MapConfiguration> {
    private final MapTool$MySettingsPanel$MapMappingTableModel tableModel;
	final MapTool tool;
	
	public MapTool$MySettingsPanel(final MapTool tool, final String name) {
	    super(name, CharlesContext.getInstance().getBundle().getString("tools.Map.blurb"));
	    this.tool = tool;
	    
	    setHelp(ctx.getBundle().getString("tools.Map.help"));
	    
	    tableModel = new MapTool$MySettingsPanel$MapMappingTableModel(this);
		TablePanel tp = new TablePanel<>(new CheckColumnTableModel(tableModel));
		tp.setFormPanel(new MapTool$MapFormPanel(this));
		tp.setOwner(this);
		pMode.add(tp);
	}
	
	@Override
	protected MapTool$MapConfiguration getConfiguration() {
	    return (MapTool$MapConfiguration) tool.getConfiguration();
	}
	
	@Override
	protected MapTool$MapConfiguration newConfiguration() {
		return new MapTool$MapConfiguration();
	}
	
	@Override
    protected void configurationUpdated() {
        // Lets the tool pick up the changed configuration.
        tool.update();
    }
	
	@Override
	protected void populate(MapTool$MapConfiguration config) {
	    // The configuration takes the table's row list as its own.
	    config.setMappings(tableModel.getRows());
	}
	
	@Override
	protected void importConfiguration(MapTool$MapConfiguration config) {
	    // Copying the list first lets table edits stay out of the live configuration until
	    // populate runs.
	    tableModel.setRows(ListUtils.copyList(config.getMappings()));
	}
	
}
