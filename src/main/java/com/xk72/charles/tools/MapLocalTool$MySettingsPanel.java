package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.TablePanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;

/**
 * Settings panel that lists the local mappings in a table with an enable checkbox column.
 */
class MapLocalTool$MySettingsPanel extends EnabledToolSettingsPanel<MapLocalTool$MapLocalConfiguration> {
    private final MapLocalTool$MySettingsPanel$MapLocalMappingTableModel tableModel;
	final MapLocalTool tool;
	
	public MapLocalTool$MySettingsPanel(final MapLocalTool tool, final String name) {
	    super(name, CharlesContext.getInstance().getBundle().getString("tools.MapLocal.blurb"));
	    this.tool = tool;
	    
	    setHelp(ctx.getBundle().getString("tools.MapLocal.help"));
	    
	    tableModel = new MapLocalTool$MySettingsPanel$MapLocalMappingTableModel(this);
	    // Unlike the remote map panel, this table gets a configurer tied to the tool.
	    TablePanel tp = new TablePanel<>(new CheckColumnTableModel(tableModel), new MapLocalTableConfigurer(this, tool));
	    tp.setFormPanel(new MapLocalTool$MapLocalFormPanel(this));
	    tp.setOwner(this);
	    pMode.add(tp);
	}
	
	@Override
	protected MapLocalTool$MapLocalConfiguration getConfiguration() {
	    return (MapLocalTool$MapLocalConfiguration) tool.getConfiguration();
	}
	
	@Override
	protected MapLocalTool$MapLocalConfiguration newConfiguration() {
		return new MapLocalTool$MapLocalConfiguration();
	}
	
	@Override
	protected void configurationUpdated() {
	    // Lets the tool pick up the changed configuration.
	    tool.update();
	}

	@Override
	protected void populate(final MapLocalTool$MapLocalConfiguration config) {
	    // The configuration takes the table's row list as its own.
	    config.setMappings(tableModel.getRows());
	}
	
	@Override
	protected void importConfiguration(final MapLocalTool$MapLocalConfiguration config) {
	    // Copying the list first lets table edits stay out of the live configuration until
	    // populate runs.
	    tableModel.setRows(ListUtils.copyList(config.getMappings()));
	}
}
