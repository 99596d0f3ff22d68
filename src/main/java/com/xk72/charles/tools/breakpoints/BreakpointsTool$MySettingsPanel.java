package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.EditorForm;
import com.xk72.charles.gui.lib.TableEditorPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;

class BreakpointsTool$MySettingsPanel extends EnabledToolSettingsPanel<BreakpointsTool$BreakpointsConfiguration> {

    public BreakpointsTool$MySettingsPanel(BreakpointsTool tool, String name) {
	    super(name, CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.blurb"));
	    this.tool = tool;
	    setHelp(ctx.getBundle().getString("tools.Breakpoints.help"));

	    tableModel = new BreakpointsTool$MySettingsPanel$BreakpointsTableModel(this);

	    TableEditorPanel editor = new TableEditorPanel<>(new CheckColumnTableModel(tableModel));
	    editor.setEditor((EditorForm) new BreakpointsTool$MySettingsPanel$BreakpointFormPanel(this, this));
	    editor.setOwner(this);
	    pMode.add(editor);
    }

	protected BreakpointsTool$BreakpointsConfiguration getConfiguration() {
		return (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
	}

	@Override
	protected BreakpointsTool$BreakpointsConfiguration newConfiguration() {
		return new BreakpointsTool$BreakpointsConfiguration();
	}

	protected void configurationUpdated() {
		tool.update();
	}

	protected void populate(BreakpointsTool$BreakpointsConfiguration configuration) {
		configuration.setBreakpoints(tableModel.getRows());
	}

	/**
	 * Rows are copied so edits in the table do not touch the live configuration until populate
	 * writes them back.
	 */
	protected void importConfiguration(BreakpointsTool$BreakpointsConfiguration configuration) {
		tableModel.setRows(ListUtils.copyList(configuration.getBreakpoints()));
	}

    private final BreakpointsTool$MySettingsPanel$BreakpointsTableModel tableModel;
    final BreakpointsTool tool;
}
